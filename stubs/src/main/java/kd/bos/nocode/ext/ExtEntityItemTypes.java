// Stand-in for the Kingdee Cosmic platform: the no-code field type of an entity property.
package kd.bos.nocode.ext;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class ExtEntityItemTypes {
    private ExtEntityItemTypes() {
    }

    /** The seeded property's type word (text, integer, ref ...); null for other properties. */
    public static String getFieldType(IDataEntityProperty property) {
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getType() : null;
    }
}
