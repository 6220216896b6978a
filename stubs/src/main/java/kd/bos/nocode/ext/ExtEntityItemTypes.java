// Stand-in for the Kingdee Cosmic platform: the no-code field type of a property (its custom "fieldType").
package kd.bos.nocode.ext;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class ExtEntityItemTypes {
    private ExtEntityItemTypes() {
    }

    public static String getFieldType(IDataEntityProperty p) {
        return p instanceof DynamicProperty ? (String) ((DynamicProperty) p).getCustomProperty("fieldType") : null;
    }
}
