// Stand-in for the Kingdee Cosmic platform: the main entity type of a form.
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.stub.Store;

public class MainEntityType extends EntityType {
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

    public Map<String, EntityType> getAllEntities() {
        return Collections.singletonMap(getName(), this);
    }

    /** The app of the entity's form. */
    public String getAppId() {
        return MetadataDao.getAppIdByFormId(getName());
    }
}
