/*
 * Stand-in for the platform, not the platform: a text held per language code (zh_CN, en_US,
 * GLang...). It is a plain map, so JSON holds it as {lang: text}.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    @Override
    public String getLocaleValue() {
        String value = get(Lang.get().name());
        if (value == null) {
            value = get("GLang");
        }
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String getLocaleValue_en() {
        return get(Lang.en_US.name());
    }

    @Override
    public void setLocaleValue_en(String value) {
        put(Lang.en_US.name(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(Lang.zh_CN.name());
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put(Lang.zh_CN.name(), value);
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return get(Lang.zh_TW.name());
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        put(Lang.zh_TW.name(), value);
    }

    @Override
    public Object getItem(String lang) {
        return get(lang);
    }

    @Override
    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
