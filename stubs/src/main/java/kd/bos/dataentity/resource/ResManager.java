/*
 * Stand-in for the platform, not the platform: looks up a text by resource key. This stand-in has
 * no resource files, so every lookup returns the default text the caller passes.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    private ResManager() {
    }

    /**
     * Returns the default text; when arguments are given they are filled in with String.format.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    /**
     * Returns the default text as a text of the current language.
     */
    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
