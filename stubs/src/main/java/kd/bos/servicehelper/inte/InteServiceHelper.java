/*
 * Stand-in for the platform, not the platform: the languages enabled for the tenant. Every
 * language of the stand-in is enabled; the one the current user works in is the default.
 */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.lang.Lang;

public class InteServiceHelper {

    private InteServiceHelper() {
    }

    /** One map per enabled language: its number (e.g. "zh_CN"), tag ("zh-CN") and whether it is the current one. */
    public static List<Map<String, Object>> getEnabledLang() {
        List<Map<String, Object>> langs = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", lang.name());
            item.put("langTag", lang.getLangTag());
            item.put("isDefault", lang == Lang.get());
            langs.add(item);
        }
        return langs;
    }
}
