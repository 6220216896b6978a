// Stand-in for the Kingdee Cosmic platform: an entry (detail table) entity.
package kd.bos.metadata.entity;

import java.util.Map;

public class EntryEntity extends Entity<Object, Object> {
    public EntryEntity(Map<String, Object> props) {
        super(props);
    }
}
