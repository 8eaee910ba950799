/*
 * Stand-in for the platform, not the platform: a yes/no field.
 */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Boolean) {
            return value;
        }
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
