// Stand-in for the Kingdee Cosmic platform: the main entity type of a form.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }

    /** The form's name (seed "forms"), else the entity name. */
    public LocaleString getDisplayName() {
        JSONObject f = Store.form(getName());
        return new LocaleString(f == null || f.getString("name") == null ? getName() : f.getString("name"));
    }
}
