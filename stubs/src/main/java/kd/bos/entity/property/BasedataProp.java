/*
 * Stand-in for the platform, not the platform: a reference to a record of another entity (base data). It holds
 * that record; an id given to it is looked up in the store.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Its column holds the referenced id: "f" + name + "id" unless the metadata names one. */
    @Override
    public String getAlias() {
        String alias = super.getAlias();
        return alias.equals("f" + getName()) ? alias + "id" : alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Map) {
            return Store.get().reference(baseEntityId, (Map<?, ?>) value);
        }
        if ("".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L)) {
            return null;
        }
        return Store.get().reference(baseEntityId, value);
    }
}
