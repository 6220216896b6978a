// Stand-in for the Kingdee Cosmic platform: a page's cache.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(Map<String, String> all) {
        values.putAll(all);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
