// Stand-in for the Kingdee Cosmic platform: no-code permissions, answered from the store's grants and shares.
package kd.bos.nocode.utils;

import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

/**
 * Seed "grants": [{user, form, func: [view|input|edit|delete], view|edit|delete: "all" or [pk...], noViewFields: [...]}];
 * seed "shares": [{id, appId, formId, view, add, mode: ALWAYS|INPUT_EDIT|INPUT_ONCE}] (a share id is id + "_" + token);
 * seed "appManagers": [{user, appId}] (who may manage an app).
 */
public final class NoCodePermHelper {
    private NoCodePermHelper() {
    }

    private static JSONObject grant(String formId) {
        String user = RequestContext.get().getUserId();
        for (Object o : Store.list("grants")) {
            JSONObject g = (JSONObject) o;
            if (user != null && user.equals(g.getString("user")) && String.valueOf(formId).equals(g.getString("form"))) {
                return g;
            }
        }
        return null;
    }

    public static boolean checkFuncPermInNoCode(FuncPermItemEnum item, String formId) {
        JSONObject g = grant(formId);
        return g != null && g.getJSONArray("func") != null && g.getJSONArray("func").contains(item.name());
    }

    private static boolean dataPerm(String formId, Object pk, String kind) {
        JSONObject g = grant(formId);
        Object scope = g == null ? null : g.get(kind);
        if (scope == null || pk == null) {
            return scope != null;
        }
        return "all".equals(scope) || scope instanceof JSONArray && ((JSONArray) scope).stream().anyMatch(p -> String.valueOf(p).equals(String.valueOf(pk)));
    }

    public static boolean checkDataPermInNoCode(String formId, Object pk) {
        return dataPerm(formId, pk, "view");
    }

    public static boolean checkDataEditPermInNoCode(String formId, Object pk) {
        return dataPerm(formId, pk, "edit");
    }

    public static boolean checkDataDelPermInNoCode(String formId, Object pk) {
        return dataPerm(formId, pk, "delete");
    }

    public static Set<String> getNoViewFieldPermSet(String formId) {
        JSONObject g = grant(formId);
        Set<String> out = new HashSet<>();
        if (g != null && g.getJSONArray("noViewFields") != null) {
            g.getJSONArray("noViewFields").forEach(f -> out.add(String.valueOf(f)));
        }
        return out;
    }

    private static JSONObject share(String shareId) {
        return shareId == null ? null : Store.find("shares", "id", shareId.split("_")[0]);
    }

    public static boolean isShare(String appId, String formId, String shareId) {
        JSONObject s = share(shareId);
        return s != null && (appId == null || appId.equals(s.getString("appId")))
                && (formId == null || formId.equals(s.getString("formId")));
    }

    public static boolean isViewShare(String shareId) {
        JSONObject s = share(shareId);
        return s != null && s.getBooleanValue("view");
    }

    public static boolean isAddShare(String shareId) {
        JSONObject s = share(shareId);
        return s != null && s.getBooleanValue("add");
    }

    public static ShareInputMode getAddShareMode(String shareId) {
        JSONObject s = share(shareId);
        return s == null || s.getString("mode") == null ? ShareInputMode.ALWAYS : ShareInputMode.valueOf(s.getString("mode"));
    }

    /** Throws unless the current user manages the app. */
    public static void verifyManage(String appId) {
        String user = RequestContext.get().getUserId();
        for (Object o : Store.list("appManagers")) {
            JSONObject m = (JSONObject) o;
            if (user != null && user.equals(m.getString("user")) && String.valueOf(appId).equals(m.getString("appId"))) {
                return;
            }
        }
        throw new KDBizException("没有应用管理权限：" + appId);
    }

    /** A role's shown name: the seeded name with a preset role's "$" marker dropped. */
    public static String getRoleName(String name) {
        return name != null && name.startsWith("$") ? name.substring(1) : name;
    }

    /** A form of the app itself, or one another app published to it (seed "publishEnts": [{appId, formId}]). */
    public static boolean checkPublishEnt(String appId, String formId) {
        String id = formId == null ? null : formId.substring(formId.indexOf(',') + 1);
        JSONObject f = Store.form(id);
        if (f != null && String.valueOf(appId).equals(f.getString("appId"))) {
            return true;
        }
        return Store.list("publishEnts").stream().anyMatch(o -> String.valueOf(appId).equals(((JSONObject) o).getString("appId"))
                && f != null && (f.getString("id").equals(((JSONObject) o).getString("formId"))
                || String.valueOf(f.getString("number")).equals(((JSONObject) o).getString("formId"))));
    }
}
