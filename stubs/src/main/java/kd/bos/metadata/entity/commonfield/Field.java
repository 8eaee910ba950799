/*
 * Stand-in for the platform, not the platform: the metadata of a field of type T, as a layout
 * shows it. Its client metadata is its type (the class name), id and key, plus what a kind of
 * field adds (extra).
 */
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public abstract class Field<T extends DynamicProperty> {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.put("id", id);
        map.put("key", key);
        extra(map);
        return map;
    }

    protected void extra(Map<String, Object> map) {
    }
}
