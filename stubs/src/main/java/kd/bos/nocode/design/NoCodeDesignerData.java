// Stand-in for the Kingdee Cosmic platform: the no-code designer's save, keeping designer metadata in t_meta_formdesign.
package kd.bos.nocode.design;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.stub.Store;

public class NoCodeDesignerData {
    private Map<String, String> tableNameMap = new HashMap<>();

    /** Table names (by item Id or Key) given to items that have none when saving. */
    public void setTableNameMap(Map<String, String> tableNameMap) {
        this.tableNameMap = tableNameMap == null ? new HashMap<>() : tableNameMap;
    }

    /** Saves the designer content of an existing or new form; old content fills what the new one lacks. */
    public Map<String, Object> save(Map<String, Object> content, Map<String, Object> oldContent, boolean fromPreview) {
        return store(fixup(content, oldContent), false);
    }

    /** Saves content as a new form (isNew: its Id and Key must not be taken yet). */
    public Map<String, Object> save(Map<String, Object> content, boolean isNew, boolean fromPreview) {
        return store(MetadataDao.copy(content), isNew);
    }

    /** A copy of content with formmeta Id/EntityId and item TableNames taken from the old content where missing. */
    public Map<String, Object> fixupContent(Map<String, Object> content, Map<String, Object> oldContent) {
        return fixup(content, oldContent);
    }

    private JSONObject fixup(Map<String, Object> content, Map<String, Object> oldContent) {
        JSONObject c = MetadataDao.copy(content);
        if (oldContent == null) {
            return c;
        }
        JSONObject old = MetadataDao.copy(oldContent);
        JSONObject fm = c.getJSONObject("formmeta");
        JSONObject oldFm = old.getJSONObject("formmeta");
        if (fm != null && oldFm != null) {
            fm.putIfAbsent("Id", oldFm.get("Id"));
            fm.putIfAbsent("EntityId", oldFm.get("EntityId"));
        }
        Map<String, Object> oldTables = new HashMap<>();
        for (JSONObject i : items(old, "entitymeta")) {
            if (i.get("TableName") != null) {
                oldTables.put(i.getString("Id"), i.get("TableName"));
            }
        }
        for (JSONObject i : items(c, "entitymeta")) {
            if (i.get("TableName") == null && oldTables.containsKey(i.getString("Id"))) {
                i.put("TableName", oldTables.get(i.getString("Id")));
            }
        }
        return c;
    }

    /** The form metadata of the content (model type "NoCodeModel"). */
    public Object convertTo(Map<String, Object> content, String modelType) {
        return new FormMetadata(content);
    }

    /** The form metadata of a copy of md under a new id (also its number and entity id). */
    public FormMetadata generateTemplateMeta(Map<String, Object> md, String id) {
        JSONObject c = MetadataDao.copy(md);
        JSONObject fm = c.getJSONObject("formmeta");
        String oldId = fm.getString("Id");
        String oldKey = fm.getString("Key");
        c.put("id", id);
        for (String part : new String[]{"formmeta", "entitymeta"}) {
            JSONObject m = c.getJSONObject(part);
            m.put("Id", id);
            m.put("Key", id);
            for (JSONObject i : items(c, part)) {
                renameRef(i, "Id", oldId, id);
                renameRef(i, "ParentId", oldId, id);
                renameRef(i, "Key", oldKey, id);
            }
        }
        fm.put("EntityId", id);
        fm.remove("MasterId");
        return new FormMetadata(c);
    }

    private static void renameRef(JSONObject item, String prop, String from, String to) {
        if (from != null && from.equals(item.getString(prop))) {
            item.put(prop, to);
        }
    }

    private Map<String, Object> store(JSONObject c, boolean isNew) {
        List<ErrorInfo> errors = new ArrayList<>();
        JSONObject fm = c.getJSONObject("formmeta");
        String id = fm == null ? null : fm.getString("Id");
        String number = fm == null ? null : fm.getString("Key");
        if (fm == null || c.getJSONObject("entitymeta") == null) {
            errors.add(new ErrorInfo("表单元数据不完整：缺少formmeta或entitymeta"));
        } else {
            if (isBlank(id)) {
                errors.add(new ErrorInfo("表单缺少Id"));
            }
            if (isBlank(number)) {
                errors.add(new ErrorInfo("表单缺少编码（Key）"));
            }
            checkItems(items(c, "formmeta"), errors);
            checkItems(items(c, "entitymeta"), errors);
        }
        String[] row = isBlank(id) ? null : MetadataDao.readRow(id);
        if (row != null && !id.equals(row[0])) {
            row = null;
        }
        if (isNew && row != null) {
            errors.add(new ErrorInfo(String.format("表单“%s”已存在", id)));
        }
        String[] sameNumber = isBlank(number) ? null : MetadataDao.readRow(number);
        if (sameNumber != null && !sameNumber[0].equals(id)) {
            errors.add(new ErrorInfo(String.format("表单编码“%s”已被其他表单使用", number)));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("warning", false);
        result.put("errors", errors);
        if (!errors.isEmpty()) {
            result.put("success", false);
            result.put("message", String.format("存在有%d条错误", errors.size()));
            return result;
        }
        for (JSONObject i : items(c, "entitymeta")) {
            String t = tableNameMap.get(i.getString("Id")) != null ? tableNameMap.get(i.getString("Id")) : tableNameMap.get(i.getString("Key"));
            if (i.get("TableName") == null && t != null) {
                i.put("TableName", t);
            }
        }
        c.remove("saveAsTemplate");
        c.put("id", id);
        if (fm.getString("Name") != null) {
            c.put("caption", fm.getString("Name"));
        }
        JSONObject form = Store.form(id);
        String appId = first(c.getString("bizappid"), fm.getString("BizappId"), row == null ? null : row[2], form == null ? null : form.getString("appId"));
        String masterId = first(fm.getString("MasterId"), row == null ? null : row[3], id, null);
        MetadataDao.writeRow(id, number, appId, masterId, c);
        if (form == null) {
            form = new JSONObject();
            form.put("id", id);
            Store.list("forms").add(form);
        }
        form.put("number", number);
        form.put("name", c.get("caption"));
        form.put("appId", appId);
        result.put("success", true);
        result.put("message", "");
        return result;
    }

    /** Every item needs a Key, unique (ignoring case) within its list. */
    private static void checkItems(List<JSONObject> items, List<ErrorInfo> errors) {
        Set<String> seen = new HashSet<>();
        for (JSONObject i : items) {
            String key = i.getString("Key");
            ErrorInfo e = null;
            if (isBlank(key)) {
                e = new ErrorInfo(String.format("“%s”缺少标识", first(i.getString("Name"), i.getString("Id"), "", null)));
            } else if (!seen.add(key.toLowerCase())) {
                e = new ErrorInfo(String.format("标识“%s”重复", key));
            }
            if (e != null) {
                e.setItemId(i.getString("Id"));
                errors.add(e);
            }
        }
    }

    private static List<JSONObject> items(JSONObject c, String part) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject m = c.getJSONObject(part);
        JSONArray a = m == null ? null : m.getJSONArray("Items");
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String first(String a, String b, String c, String d) {
        return !isBlank(a) ? a : !isBlank(b) ? b : !isBlank(c) ? c : d;
    }
}
