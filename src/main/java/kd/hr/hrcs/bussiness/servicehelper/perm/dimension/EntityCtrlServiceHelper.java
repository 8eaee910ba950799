/*
 * Reads the data permission control of business entities (hrcs_entityctrl): which of an entity's
 * properties is checked against which permission dimension (hrcs_dimension).
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class EntityCtrlServiceHelper {

    private EntityCtrlServiceHelper() {
    }

    /**
     * The entity's mappings from property to dimension, by property key: each holds "propkey"
     * ("dept", or "entry.dept" for a field of an entry) and "dimensionid" (null when the row names
     * no dimension). Null when the entity is not under permission control.
     */
    public static Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entityNumber) {
        DynamicObject[] controls = new HRBaseServiceHelper("hrcs_entityctrl")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("entitytype", "=", entityNumber)});
        if (controls.length == 0) {
            return null;
        }
        Map<String, Map<String, Object>> mappings = Maps.newLinkedHashMap();
        for (DynamicObject control : controls) {
            for (DynamicObject row : control.getDynamicObjectCollection("dimentry")) {
                DynamicObject dimension = row.getDynamicObject("dimension");
                Map<String, Object> mapping = Maps.newHashMapWithExpectedSize(2);
                mapping.put("propkey", row.getString("propkey"));
                mapping.put("dimensionid", dimension == null ? null : dimension.getPkValue());
                mappings.put(row.getString("propkey"), mapping);
            }
        }
        return mappings;
    }
}
