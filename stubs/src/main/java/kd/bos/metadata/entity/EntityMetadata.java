// Stand-in for the Kingdee Cosmic platform: an entity's metadata, built from designer metadata "entitymeta".
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.ext.metadata.entity.NoCodeRefBillTable;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDateRangeField;

public class EntityMetadata extends AbstractMetadata {
    private final Map<String, Object> design;
    private final String dbRouteKey;
    private final List<EntityItem<?>> items = new ArrayList<>();
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    /** design: {Id, Key, Items: [...]}; the first entity item is the root, whose fields may have no ParentId. */
    @SuppressWarnings("unchecked")
    public EntityMetadata(Map<String, Object> design, String dbRouteKey) {
        this.design = design;
        this.dbRouteKey = dbRouteKey;
        setId((String) design.get("Id"));
        Object list = design.get("Items");
        for (Object o : list == null ? new ArrayList<>() : (List<Object>) list) {
            EntityItem<?> item = create((Map<String, Object>) o);
            items.add(item);
            if (item instanceof Entity) {
                entitys.add((Entity<?, ?>) item);
            }
        }
        for (EntityItem<?> item : items) {
            for (Entity<?, ?> e : entitys) {
                String parent = item.getParentId();
                boolean inRoot = e == entitys.get(0) && (parent == null || parent.isEmpty());
                if (item != e && (inRoot || e.getId() != null && e.getId().equals(parent))) {
                    e.getItems().add(item);
                }
            }
        }
    }

    /** The item class for a designer _Type_. */
    private static EntityItem<?> create(Map<String, Object> m) {
        // Picks the class by matching parts of _Type_ (a name ending in Entity, containing
        // RefBill, Qty and so on), while the platform maps each exact _Type_ to its registered
        // class; anything unmatched falls back to Field, so a _Type_ "MyQtyBox" becomes a
        // DecimalField.
        String t = String.valueOf(m.get("_Type_"));
        if (t.equals("NoCodeRefBillTable")) {
            return new NoCodeRefBillTable(m);
        } else if (t.endsWith("EntryEntity")) {
            return new EntryEntity(m);
        } else if (t.endsWith("Entity")) {
            return new Entity<Object, Object>(m);
        } else if (t.equals("NoCodeDateRangeField")) {
            return new NoCodeDateRangeField(m);
        } else if (t.contains("BillNo")) {
            return new BillNoField(m);
        } else if (t.contains("RefBill")) {
            return new RefBillField(m);
        } else if (t.contains("Basedata") || t.contains("User") || t.contains("Org")) {
            return new BasedataField(m);
        } else if (t.matches(".*(Decimal|Integer|Amount|Number|Qty|Price).*")) {
            return new DecimalField(m);
        }
        return new Field<Object>(m);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Entity<?, ?> getRootEntity() {
        return entitys.isEmpty() ? null : entitys.get(0);
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> i : items) {
            if (i instanceof Field && key != null && key.equalsIgnoreCase(i.getKey())) {
                return (Field<?>) i;
            }
        }
        return null;
    }

    public EntryEntity getEntryById(String id) {
        for (Entity<?, ?> e : entitys) {
            if (e instanceof EntryEntity && id != null && id.equals(e.getId())) {
                return (EntryEntity) e;
            }
        }
        return null;
    }

    public void setBizappId(String bizappId) {
        design.put("BizappId", bizappId);
    }

    /** The designer map this metadata was built from (kept up to date by the setters). */
    public Map<String, Object> getDesign() {
        return design;
    }
}
