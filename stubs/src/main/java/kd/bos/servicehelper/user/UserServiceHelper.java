// Stand-in for the Kingdee Cosmic platform: users (the store's "bos_user" rows, their "org"), user themes (seed "userThemes": {userId: themeNum}, "themes": [{id, number, css}]).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The user's main org (the row's "org"); 0 when the user or the org is unknown. */
    public static long getUserMainOrgId(long userId) {
        for (Map<String, Object> u : Store.rows("bos_user")) {
            if (String.valueOf(userId).equals(String.valueOf(u.get("id"))) && u.get("org") != null) {
                return Long.parseLong(String.valueOf(u.get("org")));
            }
        }
        return 0L;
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
