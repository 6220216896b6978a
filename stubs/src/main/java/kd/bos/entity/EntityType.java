// Stand-in for the Kingdee Cosmic platform: an entity of a form (the stand-in has only the main entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields by name (the pk is not a field). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        getProperties().stream().filter(p -> !"id".equals(p.getName())).forEach(p -> m.put(p.getName(), p));
        return m;
    }
}
