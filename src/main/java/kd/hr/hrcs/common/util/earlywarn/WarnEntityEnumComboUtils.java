/*
 * Gives drop-down (enumeration) query fields the values a condition on them can take.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.labelandreport.AnobjWarnFilterUtil;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public final class WarnEntityEnumComboUtils {

    private WarnEntityEnumComboUtils() {
    }

    /** Sets on each drop-down field its values, from its entity's metadata; other fields get none. */
    public static void setQueryFieldEnumComboItems(List<WarnQueryFieldBo> queryFields) {
        Map<String, List<Map<String, String>>> values = AnobjWarnFilterUtil.getValueParamList(new ArrayList<>(queryFields));
        queryFields.forEach(field -> field.setComboItems(values.get(field.getHRFilterParam())));
    }
}
