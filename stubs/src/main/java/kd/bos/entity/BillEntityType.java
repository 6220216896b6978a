// Stand-in for the Kingdee Cosmic platform: the entity type of a bill form.
package kd.bos.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    /** The "id" property every stored form has. */
    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) getProperties().get("id");
    }
}
