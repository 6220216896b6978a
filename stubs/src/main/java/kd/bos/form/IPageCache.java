// Stand-in for the Kingdee Cosmic platform: a page's server-side cache of strings.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(java.util.Map<String, String> values);

    void remove(String key);
}
