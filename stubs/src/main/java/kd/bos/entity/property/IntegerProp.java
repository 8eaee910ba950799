/*
 * Stand-in for the platform, not the platform: an integer field.
 */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Integer) {
            return value;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
    }
}
