// Stand-in for the Kingdee Cosmic platform: the platform's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang from(String name) {
        return name == null ? zh_CN : valueOf(name);
    }
}
