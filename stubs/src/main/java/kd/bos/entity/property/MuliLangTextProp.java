/*
 * Stand-in for the platform, not the platform: a multi-language text field; it holds an OrmLocaleValue.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        OrmLocaleValue locale = new OrmLocaleValue();
        if (value instanceof Map) {
            ((Map<Object, Object>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : v.toString()));
        } else {
            locale.setLocaleValue(value.toString());
        }
        return locale;
    }
}
