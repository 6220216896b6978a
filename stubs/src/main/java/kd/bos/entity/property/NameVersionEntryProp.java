// Stand-in for the Kingdee Cosmic platform: a kind of field the workflow designer leaves out of its variables.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class NameVersionEntryProp extends DynamicProperty {
    public NameVersionEntryProp(String name, String type) {
        super(name, type);
    }
}
