/*
 * Stand-in for the platform, not the platform: a text held per language.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);

    Object getItem(String lang);

    void setItem(String lang, String value);
}
