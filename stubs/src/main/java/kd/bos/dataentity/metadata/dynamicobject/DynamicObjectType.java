// Stand-in for the Kingdee Cosmic platform: an entity type made from a seeded form.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Keeps properties in insertion order and makes itself the parent of each DynamicProperty added.
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty p) {
        properties.add(p);
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
    }
}
