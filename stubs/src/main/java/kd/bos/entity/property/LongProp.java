/*
 * Stand-in for the platform, not the platform: a long integer field (also the usual primary key).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class LongProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || value instanceof Long) {
            return value;
        }
        if ("".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
