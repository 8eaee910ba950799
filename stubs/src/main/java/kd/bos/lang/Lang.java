/*
 * Stand-in for the platform, not the platform: the languages a user may work in.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
