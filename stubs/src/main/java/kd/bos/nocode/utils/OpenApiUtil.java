// Stand-in for the Kingdee Cosmic platform: open APIs as data sources (seed "openApis": [{id, name, formId, outParams: [{id, caption, type}]}]).
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class OpenApiUtil {
    private OpenApiUtil() {
    }

    private static JSONObject api(String apiId) {
        return Store.find("openApis", "id", apiId);
    }

    public static String getFormIdByApiId(String apiId) {
        JSONObject a = api(apiId);
        return a == null ? null : a.getString("formId");
    }

    public static String getFormCaptionByApiId(String apiId) {
        JSONObject a = api(apiId);
        return a == null ? apiId : a.getString("name");
    }

    public static List<ShowColumnInfo> getOpenApiOutParams(String apiId) {
        List<ShowColumnInfo> out = new ArrayList<>();
        JSONObject a = api(apiId);
        if (a == null || a.getJSONArray("outParams") == null) {
            return out;
        }
        for (Object o : a.getJSONArray("outParams")) {
            JSONObject p = (JSONObject) o;
            ShowColumnInfo c = new ShowColumnInfo();
            c.setId(p.getString("id"));
            c.setCaption(p.getString("caption"));
            c.setType(p.getString("type"));
            c.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption(c.getType(), c.getOption()));
            out.add(c);
        }
        return out;
    }
}
