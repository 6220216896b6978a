// Stand-in for the Kingdee Cosmic platform: the platform's languages.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String name) {
        return name == null ? zh_CN : valueOf(name);
    }

    /** The current request's language. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public Locale getLocale() {
        String[] p = name().split("_");
        return new Locale(p[0], p[1]);
    }
}
