// Stand-in for the Kingdee Cosmic platform: a simple property (seed "properties": {name, type}).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final String type;
    private String caption;
    private IDataEntityType parent;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type == null ? "text" : type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The seed's "caption", else the name. */
    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** The seed's type word: text, integer, decimal, date, boolean, ref ... */
    public String getType() {
        return type;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (type) {
            case "integer":
                return Long.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            default:
                return String.class;
        }
    }
}
