/*
 * Stand-in for the HR platform library, not the library: builds the parameters the rule-condition
 * (data filter) control offers from queried fields.
 */
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public final class AnobjWarnFilterUtil {

    private AnobjWarnFilterUtil() {
    }

    /** One parameter per field: its filter name, display name, control type, value type and base data. */
    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> fields) {
        List<Map<String, String>> params = new ArrayList<>();
        for (QueryFieldCommonBo field : fields) {
            Map<String, String> param = new LinkedHashMap<>();
            param.put("param", field.getHRFilterParam());
            param.put("name", field.getFieldName() == null ? field.getFieldAlias() : field.getFieldName().getLocaleValue());
            param.put("type", field.getControlType());
            param.put("valueType", field.getValueType());
            param.put("entityNumber", field.getBaseDataNum());
            params.add(param);
        }
        return params;
    }

    /** The values a user can pick for each drop-down field, by parameter name. */
    public static Map<String, List<Map<String, String>>> getValueParamList(List<QueryFieldCommonBo> fields) {
        Map<String, List<Map<String, String>>> values = new LinkedHashMap<>();
        for (QueryFieldCommonBo field : fields) {
            IDataEntityProperty property = AnalyseObjectUtil.property(field.getEntityNumber(), field.getFieldPath());
            if (!(property instanceof ComboProp)) {
                continue;
            }
            List<Map<String, String>> items = new ArrayList<>();
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                Map<String, String> value = new LinkedHashMap<>();
                value.put("value", item.getValue());
                value.put("name", item.getName().getLocaleValue());
                items.add(value);
            }
            values.put(field.getHRFilterParam(), items);
        }
        return values;
    }
}
