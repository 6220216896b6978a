// Stand-in for the Kingdee Cosmic platform: app metadata from the store (seed "apps": [{id, number, name, menus: [{formId, name}]}]).
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.stub.Store;

public final class AppMetaServiceHelper {
    private AppMetaServiceHelper() {
    }

    /** The app's metadata with copies of its menus; null when the app does not exist. */
    public static AppMetadata loadAppMetadataById(String appId) {
        JSONObject app = Store.find("apps", "id", appId);
        if (app == null) {
            return null;
        }
        List<AppMenuElement> menus = new ArrayList<>();
        JSONArray a = app.getJSONArray("menus");
        for (int i = 0; a != null && i < a.size(); i++) {
            menus.add(new AppMenuElement(a.getJSONObject(i).getString("formId"), new LocaleString(a.getJSONObject(i).getString("name"))));
        }
        return new AppMetadata(appId, menus);
    }

    /** Writes the menus back into the store app. */
    public static Map<String, Object> save(AppMetadata meta) {
        Map<String, Object> r = new HashMap<>();
        JSONObject app = Store.find("apps", "id", meta.getId());
        r.put("success", app != null);
        if (app == null) {
            r.put("message", "应用不存在：" + meta.getId());
            return r;
        }
        JSONArray menus = new JSONArray();
        for (AppMenuElement m : meta.getAppMenus()) {
            menus.add(new JSONObject().fluentPut("formId", m.getFormId()).fluentPut("name", m.getName().getLocaleValue()));
        }
        app.put("menus", menus);
        return r;
    }
}
