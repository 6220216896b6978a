// Stand-in for the Kingdee Cosmic platform: an entity (the bill or one of its tables) in designer metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;

public class Entity<T, I> extends EntityItem<T> {
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(Map<String, Object> props) {
        super(props);
    }

    /** The items whose ParentId is this entity (set by EntityMetadata). */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** Its TableName, else "t_nc_" + key. */
    public String getTableName() {
        String t = prop("TableName");
        return t != null ? t : "t_nc_" + getKey();
    }

    /**
     * The runtime type of this entity as designed (named by its Id): a property per item; a table (a nested entity) gives a
     * table property and a property per column, all under an entry type.
     */
    public BillEntityType buildDataEntityType() {
        BillEntityType t = new BillEntityType(getId());
        t.addProperty(new DynamicProperty("id", "integer"));
        Map<String, String> keysById = new HashMap<>();
        items.forEach(i -> keysById.put(i.getId(), i.getKey()));
        for (EntityItem<?> i : items) {
            if (i instanceof Entity) {
                DynamicObjectType entry = new EntryType(i.getKey());
                List<DynamicProperty> props = new ArrayList<>();
                props.add(new NoCodeRefBillTableProp(i.getKey(), i.getId(), i.prop("BillEntityIdEx")));
                ((Entity<?, ?>) i).getItems().forEach(c -> props.add(property(c, keysById)));
                for (DynamicProperty p : props) {
                    t.addProperty(p);
                    p.setParent(entry);
                }
            } else {
                t.addProperty(property(i, keysById));
            }
        }
        return t;
    }

    /** A reference field (RefBill in its _Type_) keeps ShowType, PropsDisplay and the key of its table (RefTableId). */
    private static DynamicProperty property(EntityItem<?> i, Map<String, String> keysById) {
        String type = String.valueOf(i.props.get("_Type_"));
        String ref = i.prop("BillEntityIdEx") != null ? i.prop("BillEntityIdEx") : i.prop("BillEntityId");
        DynamicProperty p;
        if (type.contains("RefBill") && ref != null) {
            boolean multi = type.contains("MulRefBill") || "1".equals(i.prop("Multi"));
            p = new DynamicComplexProperty(i.getKey(), multi ? "mulref" : "ref", NcEntityTypeUtil.getRealBillEntityId(ref));
            p.getCustomProperties().put("showType", i.prop("ShowType"));
            p.getCustomProperties().put("PropsDisplay", i.prop("PropsDisplay"));
            p.getCustomProperties().put("RefTableKey", keysById.get(i.prop("RefTableId")));
        } else {
            p = new DynamicProperty(i.getKey(), type.matches(".*(Decimal|Amount|Price).*") ? "decimal" : type.contains("Integer") ? "integer"
                    : type.contains("Date") ? "date" : type.contains("CheckBox") ? "boolean" : "text");
        }
        p.setCaption(i.getName());
        return p;
    }
}
