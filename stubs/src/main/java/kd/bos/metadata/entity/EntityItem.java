// Stand-in for the Kingdee Cosmic platform: one item of an entity's designer metadata (a field or an entity).
package kd.bos.metadata.entity;

import java.util.Map;

public class EntityItem<T> {
    protected final Map<String, Object> props;

    public EntityItem(Map<String, Object> props) {
        this.props = props;
    }

    protected String prop(String name) {
        Object v = props.get(name);
        return v == null ? null : v.toString();
    }

    public String getId() {
        return prop("Id");
    }

    public String getKey() {
        return prop("Key");
    }

    public String getName() {
        return prop("Name");
    }

    public String getParentId() {
        return prop("ParentId");
    }
}
