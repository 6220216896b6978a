// Stand-in for the Kingdee Cosmic platform: reads apps (store "apps": {id, number, ...}).
package kd.bos.metadata.devportal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class AppReader {
    private AppReader() {
    }

    public static String getAppNumberById(String appId) {
        JSONObject app = Store.find("apps", "id", appId);
        return app == null ? null : app.getString("number");
    }
}
