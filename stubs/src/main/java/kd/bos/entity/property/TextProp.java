/*
 * Stand-in for the platform, not the platform: a text field; an unset one reads as its default
 * value (null unless the metadata gives one).
 */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private String defaultValue;

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
