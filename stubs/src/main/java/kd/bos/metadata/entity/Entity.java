// Stand-in for the Kingdee Cosmic platform: an entity (the bill or one of its tables) in designer metadata.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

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

    /** The runtime type of the saved form this entity belongs to. */
    public MainEntityType buildDataEntityType() {
        return EntityMetadataCache.getDataEntityType(getKey());
    }
}
