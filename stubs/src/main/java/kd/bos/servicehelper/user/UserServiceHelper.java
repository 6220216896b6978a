// Stand-in for the Kingdee Cosmic platform: user themes (seed "userThemes": {userId: themeNum}, "themes": [{number, css}]).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Map<String, Object> getUserTheme(long userId) {
        Map<String, Object> m = new HashMap<>();
        m.put("themeNum", Store.map("userThemes").getString(String.valueOf(userId)));
        return m;
    }

    public static void setUserTheme(long userId, String themeNum) {
        Store.map("userThemes").put(String.valueOf(userId), themeNum);
    }

    public static void setUserTheme(long userId, long themeId) {
        JSONObject t = Store.find("themes", "id", themeId);
        Store.map("userThemes").put(String.valueOf(userId), t == null ? String.valueOf(themeId) : t.getString("number"));
    }

    public static String getThemeCSS(String themeNum) {
        JSONObject t = Store.find("themes", "number", themeNum);
        return t == null ? null : t.getString("css");
    }
}
