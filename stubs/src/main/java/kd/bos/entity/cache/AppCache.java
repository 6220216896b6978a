// Stand-in for the Kingdee Cosmic platform: a per-app cache of strings (store "appCache": {app: {key: value}}).
package kd.bos.entity.cache;

import kd.bos.stub.Store;

public final class AppCache {
    private final String app;

    private AppCache(String app) {
        this.app = app;
    }

    public static AppCache get(String app) {
        return new AppCache(app);
    }

    public void put(String key, String value) {
        com.alibaba.fastjson.JSONObject m = Store.map("appCache").getJSONObject(app);
        if (m == null) {
            m = new com.alibaba.fastjson.JSONObject();
            Store.map("appCache").put(app, m);
        }
        m.put(key, value);
    }
}
