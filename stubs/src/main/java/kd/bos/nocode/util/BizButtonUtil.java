// Stand-in for the Kingdee Cosmic platform: business button design metadata (seed form "buttons": [{key, name, operation}]).
package kd.bos.nocode.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.stub.Store;

public final class BizButtonUtil {
    private BizButtonUtil() {
    }

    public static Object getBizButtonDesignMeta(String formId, String key) {
        JSONObject f = Store.form(formId);
        JSONArray buttons = f == null ? null : f.getJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.size(); i++) {
            JSONObject b = buttons.getJSONObject(i);
            if (key.equals(b.getString("key"))) {
                return new NoCodeBizButtonAp(b);
            }
        }
        return null;
    }
}
