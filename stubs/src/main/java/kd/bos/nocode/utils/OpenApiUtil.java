// Stand-in for the Kingdee Cosmic platform: the open APIs a workflow may query (seed "openApis": [{id, name, formId, inParams, outParams}]).
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Store;

/** A param is {id, caption, type}. */
public final class OpenApiUtil {
    private OpenApiUtil() {
    }

    /** The open APIs under a root with value parentId. */
    public static NoCodeTreeNode buildRefOpenApiTreeData(String parentId) {
        NoCodeTreeNode root = new NoCodeTreeNode("root", parentId, null, new java.util.ArrayList<>());
        for (Object o : Store.list("openApis")) {
            JSONObject a = (JSONObject) o;
            root.getChildren().add(new NoCodeTreeNode(a.getString("name"), a.getString("id"), parentId, new java.util.ArrayList<>()));
        }
        return root;
    }

    public static boolean isOpenApiListItem(String apiId) {
        return Store.find("openApis", "id", apiId) != null;
    }

    public static List<ShowColumnInfo> getOpenApiInParams(String apiId, boolean unusedWithChildren) {
        return params(apiId, "inParams");
    }

    public static List<ShowColumnInfo> getOpenApiOutParams(String apiId) {
        return params(apiId, "outParams");
    }

    public static String getFormIdByApiId(String apiId) {
        JSONObject a = Store.find("openApis", "id", apiId);
        return a == null ? null : a.getString("formId");
    }

    public static String getFormCaptionByApiId(String apiId) {
        JSONObject a = Store.find("openApis", "id", apiId);
        return a == null ? null : a.getString("name");
    }

    private static List<ShowColumnInfo> params(String apiId, String kind) {
        JSONObject a = Store.find("openApis", "id", apiId);
        JSONArray ps = a == null ? null : a.getJSONArray(kind);
        List<ShowColumnInfo> out = new ArrayList<>();
        for (int i = 0; ps != null && i < ps.size(); i++) {
            JSONObject p = ps.getJSONObject(i);
            ShowColumnInfo c = new ShowColumnInfo();
            c.setId(p.getString("id"));
            c.setCaption(p.getString("caption"));
            c.setType(p.getString("type"));
            c.setTypeCaption(NcEntityTypeUtil.getDataTypeCaption(c.getType(), c.getOption()));
            c.setVisible(true);
            out.add(c);
        }
        return out;
    }
}
