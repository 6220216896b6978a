// Stand-in for the Kingdee Cosmic platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    LocaleString getDisplayName();

    /** The entity type holding this property. */
    IDataEntityType getParent();
}
