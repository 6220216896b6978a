// Stand-in for the Kingdee Cosmic platform: turns the store's rows into data rows and back.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Data {
    private Data() {
    }

    /** The key rows are kept under: the form's id when a form has this id or number, else the name itself. */
    public static String key(String entity) {
        JSONObject f = Store.form(entity);
        return f == null ? entity : f.getString("id");
    }

    /** Every row of the entity as a data row, references resolved (two levels deep). */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (Map<String, Object> row : Store.rows(key(entity))) {
            out.add(toObject(type, row, 2));
        }
        return out;
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : all(entity)) {
            if (QFilter.testAll(filters, o)) {
                out.add(o);
            }
        }
        return out;
    }

    public static DynamicObject byPk(String entity, Object pk) {
        List<DynamicObject> l = query(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return l.isEmpty() ? null : l.get(0);
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row, int depth) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = row.get(p.getName());
            if (v instanceof Integer && p.getPropertyType() == Long.class) {
                v = ((Integer) v).longValue(); // an integer field (the pk too) holds a Long, as on the platform
            }
            if (p instanceof DynamicComplexProperty && v != null && !(v instanceof Map)) {
                String ref = ((DynamicComplexProperty) p).getRefEntity();
                Map<String, Object> target = null;
                for (Map<String, Object> r : Store.rows(key(ref))) {
                    if (String.valueOf(v).equals(String.valueOf(r.get("id")))) {
                        target = r;
                    }
                }
                DynamicObjectType rt = EntityMetadataCache.getDataEntityType(ref);
                Map<String, Object> only = new LinkedHashMap<>();
                only.put("id", v);
                v = toObject(rt, target != null && depth > 0 ? target : only, depth - 1);
            }
            o.set(p.getName(), v);
        }
        return o;
    }

    /** Only the selected fields ("a, ref, ref.prop"), references as nested rows; the pk is always kept. */
    public static DynamicObject select(DynamicObject full, String selectFields) {
        DynamicObject o = new DynamicObject(full.getDataEntityType());
        o.setPkValue(full.getPkValue());
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return full;
        }
        for (String f : selectFields.split(",")) {
            String[] path = f.trim().split("\\.", 2);
            Object v = full.get(path[0]);
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject sub = o.get(path[0]) instanceof DynamicObject ? (DynamicObject) o.get(path[0])
                        : select(ref, "id");
                if (path.length > 1) {
                    sub.set(path[1], QFilter.valueAt(ref, path[1]));
                }
                o.set(path[0], sub);
            } else if (full.containsProperty(path[0])) {
                o.set(path[0], v);
            }
        }
        return o;
    }

    /** Writes a data row to the store (references kept as their pk); a row without pk gets a new one. */
    public static Object save(DynamicObject obj) {
        String entity = key(obj.getDataEntityType().getName());
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
            pk = Store.newId();
            obj.setPkValue(pk);
        }
        JSONObject row = new JSONObject(true);
        for (Map.Entry<String, Object> e : obj.toMap().entrySet()) {
            Object v = e.getValue();
            row.put(e.getKey(), v instanceof Map ? ((Map<?, ?>) v).get("id") : v);
        }
        JSONArray rows = table(entity);
        delete(entity, pk);
        rows.add(row);
        return pk;
    }

    public static boolean delete(String entity, Object pk) {
        return table(key(entity)).removeIf(r -> String.valueOf(pk).equals(String.valueOf(((Map<?, ?>) r).get("id"))));
    }

    private static JSONArray table(String key) {
        Store.rows(key);
        return Store.map("bills").getJSONArray(key);
    }
}
