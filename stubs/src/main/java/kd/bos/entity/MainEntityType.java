// Stand-in for the Kingdee Cosmic platform: the main entity type of a form.
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntityType> getAllEntities() {
        return Collections.singletonMap(getName(), this);
    }

    /** The app of the entity's form. */
    public String getAppId() {
        return MetadataDao.getAppIdByFormId(getName());
    }
}
