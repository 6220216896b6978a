// Stand-in for the Kingdee Cosmic platform: the main entity type of a form.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    private String displayName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The form's name, else the entity name. */
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? getName() : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) getProperties().get(name);
    }
}
