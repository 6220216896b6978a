// Stand-in for the Kingdee Cosmic platform: designer metadata kept in H2's t_meta_formdesign (fdata holds its JSON).
package kd.bos.metadata.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Store;

public final class MetadataDao {
    private MetadataDao() {
    }

    /**
     * Seed: each store "forms" entry with designMeta becomes a row, e.g.
     * {id, number, name, appId, masterId?, modelType?, dbRoute?, designMeta: {formmeta: {...}, entitymeta: {Items: [...]}}}.
     * Missing parts are filled from it: id, caption, modelType (default "NoCodeModel"), mergeVersion, localeItems;
     * formmeta Id/Key/Name/EntityId (= id)/ModelType/Items ([{Id, Key, _Type_ "NoCodeBillFormAp", dbRoute}]);
     * entitymeta Id/Key/Name/Items ([{Id, Key, Name, _Type_ "NoCodeBillEntity"}]). Root fields may omit ParentId.
     */
    public static void seed(Connection c) throws SQLException {
        for (Object o : Store.list("forms")) {
            JSONObject f = (JSONObject) o;
            if (f.getJSONObject("designMeta") == null) {
                continue;
            }
            String id = f.getString("id");
            String number = f.getString("number");
            String name = f.getString("name");
            JSONObject md = copy(f.getJSONObject("designMeta"));
            String modelType = first(f.getString("modelType"), md.getString("modelType"), "NoCodeModel");
            md.putIfAbsent("id", id);
            md.putIfAbsent("caption", name);
            md.putIfAbsent("modelType", modelType);
            md.putIfAbsent("mergeVersion", "");
            md.putIfAbsent("localeItems", new JSONObject());
            JSONObject fm = child(md, "formmeta", id, number, name);
            fm.putIfAbsent("EntityId", id);
            fm.putIfAbsent("ModelType", modelType);
            JSONObject formItem = new JSONObject();
            formItem.put("Id", id);
            formItem.put("Key", number);
            formItem.put("_Type_", "NoCodeBillFormAp");
            items(fm, formItem).getJSONObject(0).putIfAbsent("dbRoute", first(f.getString("dbRoute"), "nocode", null));
            JSONObject em = child(md, "entitymeta", id, number, name);
            JSONObject entity = new JSONObject();
            entity.put("Id", id);
            entity.put("Key", number);
            entity.put("Name", name);
            entity.put("_Type_", "NoCodeBillEntity");
            items(em, entity);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO t_meta_formdesign VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, number);
                ps.setString(3, f.getString("appId"));
                ps.setString(4, first(f.getString("masterId"), id, null));
                ps.setString(5, md.toJSONString());
                ps.executeUpdate();
            }
        }
    }

    private static JSONObject child(JSONObject md, String key, String id, String number, String name) {
        JSONObject o = md.getJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            md.put(key, o);
        }
        o.putIfAbsent("Id", id);
        o.putIfAbsent("Key", number);
        o.putIfAbsent("Name", name);
        return o;
    }

    private static JSONArray items(JSONObject meta, JSONObject dflt) {
        JSONArray a = meta.getJSONArray("Items");
        if (a == null || a.isEmpty()) {
            a = new JSONArray();
            a.add(dflt);
            meta.put("Items", a);
        }
        return a;
    }

    private static String first(String a, String b, String c) {
        return a != null ? a : b != null ? b : c;
    }

    /** A deep copy of a JSON-like map. */
    public static JSONObject copy(Map<String, Object> m) {
        return JSON.parseObject(JSON.toJSONString(m, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** The row [fid, fnumber, fbizappid, fmasterid, fdata] of a form by id or number, or null. */
    public static String[] readRow(String idOrNumber) {
        return DB.query(DBRoute.meta, "select fid, fnumber, fbizappid, fmasterid, fdata from t_meta_formdesign"
                + " where fid = ? or fnumber = ? order by case when fid = ? then 0 else 1 end",
                new Object[]{idOrNumber, idOrNumber, idOrNumber}, rs -> rs.next()
                        ? new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)} : null);
    }

    /** Inserts or replaces a form's row. */
    public static void writeRow(String id, String number, String appId, String masterId, Map<String, Object> data) {
        DB.execute(DBRoute.meta, "MERGE INTO t_meta_formdesign KEY (fid) VALUES (?, ?, ?, ?, ?)", id, number, appId, masterId,
                JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
    }

    /** A fresh copy of the designer metadata of a form (by id or number), or null. */
    public static Map<String, Object> loadDesignerMetadata(String id) {
        String[] row = id == null ? null : readRow(id);
        return row == null ? null : JSON.parseObject(row[4]);
    }

    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        return loadDesignerMetadata(id);
    }

    /**
     * Entity: from the designer metadata, or, for a store form without any, an entity with only its root.
     * Form: from the designer metadata. Null when the form does not exist.
     */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> md = loadDesignerMetadata(id);
        if (category == MetaCategory.Form) {
            return md == null ? null : new FormMetadata(md);
        }
        if (md != null) {
            return new FormMetadata(md).getEntityMetadata();
        }
        JSONObject f = Store.form(id);
        if (f == null) {
            return null;
        }
        JSONObject root = new JSONObject();
        root.put("Id", f.getString("id"));
        root.put("Key", f.getString("number"));
        root.put("_Type_", "BillEntity");
        JSONObject em = new JSONObject();
        em.put("Id", f.getString("id"));
        em.put("Key", f.getString("number"));
        em.put("Items", new JSONArray().fluentAdd(root));
        return new EntityMetadata(em, f.getString("dbRoute"));
    }

    /** The app of a form: its t_meta_formdesign row, else the store form's appId; null when unknown. */
    public static String getAppIdByFormId(String formId) {
        String[] row = formId == null ? null : readRow(formId);
        if (row != null) {
            return row[2];
        }
        JSONObject f = Store.form(formId);
        return f == null ? null : f.getString("appId");
    }
}
