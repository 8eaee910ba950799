/*
 * Stand-in for the platform, not the platform: one row of a mobile table, its values by field key.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobTableRowData {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MobTableRowData(int index) {
    }

    public void setValue(String fieldKey, Object value) {
        values.put(fieldKey, value);
    }

    public Object getValue(String fieldKey) {
        return values.get(fieldKey);
    }
}
