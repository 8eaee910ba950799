/*
 * Which common conditions of a warning scene its schemes use.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;

public final class WarnCommonConditionUtils {

    private WarnCommonConditionUtils() {
    }

    /**
     * The unique keys of the scene's common conditions that its schemes set (in their own
     * commoncondition list), each with the names of those schemes.
     */
    public static Map<String, List<String>> getReferCommonConditionToSchemeName(long sceneId) {
        Map<String, List<String>> referenced = new HashMap<>();
        for (DynamicObject scheme : new HRBaseServiceHelper("hrcs_warnscheme")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene", "=", sceneId)})) {
            String conditions = scheme.getString("commoncondition");
            if (HRStringUtils.isEmpty(conditions)) {
                continue;
            }
            for (WarnCommonConditionBo condition : JSON.parseArray(conditions, WarnCommonConditionBo.class)) {
                referenced.computeIfAbsent(condition.getRuleValueUnique(), key -> new ArrayList<>()).add(scheme.getString("name"));
            }
        }
        return referenced;
    }
}
