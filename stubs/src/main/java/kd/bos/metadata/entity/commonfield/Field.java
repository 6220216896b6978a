// Stand-in for the Kingdee Cosmic platform: a field in designer metadata, with its column.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public Field(Map<String, Object> props) {
        super(props);
    }

    /** Its FieldName, else "f" + key. */
    public String getFieldName() {
        String f = prop("FieldName");
        return f != null ? f : "f" + getKey();
    }

    public String getTableName(Entity<?, ?> entity) {
        return entity.getTableName();
    }
}
