/*
 * Stand-in for the platform, not the platform: a text field.
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
