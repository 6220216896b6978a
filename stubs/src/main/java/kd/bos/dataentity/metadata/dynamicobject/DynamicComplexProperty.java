// Stand-in for the Kingdee Cosmic platform: a reference property pointing at another entity (seed type "ref" with refEntity).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty {
    private final String refEntity;

    public DynamicComplexProperty(String name, String type, String refEntity) {
        super(name, type);
        this.refEntity = refEntity;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }
}
