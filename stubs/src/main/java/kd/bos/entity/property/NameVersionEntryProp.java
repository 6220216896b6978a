// Stand-in for the Kingdee Cosmic platform: a name-version entry property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class NameVersionEntryProp extends DynamicProperty {
    public NameVersionEntryProp(String name) {
        super(name, "entry");
    }
}
