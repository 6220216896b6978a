// Stand-in for the Kingdee Cosmic platform: entity types built from the store's forms (seed "forms": {id, number, properties: [{name, type, refEntity}]}).
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.Operations;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.stub.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The form's declared properties, with the tables of its designer metadata; an entity that no form declares gets the keys of its stored rows. */
    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType t = new MainEntityType(entity);
        t.addProperty(new DynamicProperty("id", "integer"));
        JSONObject form = Store.form(entity);
        if (form != null) {
            for (Object o : form.getJSONArray("properties") == null ? new com.alibaba.fastjson.JSONArray() : form.getJSONArray("properties")) {
                JSONObject p = (JSONObject) o;
                String ref = p.getString("refEntity");
                if (!"id".equals(p.getString("name"))) {
                    DynamicProperty dp = ref == null ? new DynamicProperty(p.getString("name"), p.getString("type"))
                            : new DynamicComplexProperty(p.getString("name"), p.getString("type"), ref);
                    dp.setCaption(p.getString("caption"));
                    if (p.getJSONObject("custom") != null) {
                        dp.getCustomProperties().putAll(p.getJSONObject("custom"));
                    }
                    dp.setParent(t);
                    t.addProperty(dp);
                }
            }
            for (IDataEntityProperty p : ((EntityMetadata) MetadataDao.readMeta(entity, MetaCategory.Entity)).getRootEntity().buildDataEntityType().getProperties()) {
                if (p.getParent() instanceof EntryType && !t.getProperties().containsKey(p.getName())) {
                    IDataEntityType table = p.getParent();
                    t.addProperty(p);
                    ((DynamicProperty) p).setParent(table);
                }
            }
            return t;
        }
        for (Map<String, Object> row : Store.rows(entity)) {
            for (String k : row.keySet()) {
                if (!t.getProperties().containsKey(k)) {
                    t.addProperty(new DynamicProperty(k, "text"));
                }
            }
        }
        return t;
    }

    /** A form's type by its id (or number); a form that does not exist is an error. */
    public static MainEntityType getDataEntityTypeById(String id) {
        if (Store.form(id) == null) {
            throw new KDException("表单不存在：" + id);
        }
        return getDataEntityType(id);
    }

    /** The form's operations (seed form "operations": {opKey: type}). */
    public static Operations getDataEntityOperations(String entityTypeId) {
        return new Operations(operations(entityTypeId));
    }

    /** One operation {key, type}, or null when the form has no such operation. */
    public static Map<String, Object> getDataEntityOperate(String entityTypeId, String opKey) {
        Object type = operations(entityTypeId).get(opKey);
        if (type == null) {
            return null;
        }
        JSONObject op = new JSONObject(true);
        op.put("key", opKey);
        op.put("type", type);
        return op;
    }

    private static JSONObject operations(String entityTypeId) {
        JSONObject form = Store.form(entityTypeId);
        JSONObject ops = form == null ? null : form.getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }
}
