// Stand-in for the Kingdee Cosmic platform: a click on a property editor's button in a designer.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class PropertyEvent extends EventObject {
    private final String propertName;
    private final String metaType;
    private final Map<String, Object> param;

    public PropertyEvent(Object source, String propertName, String metaType, Map<String, Object> param) {
        super(source);
        this.propertName = propertName;
        this.metaType = metaType;
        this.param = param;
    }

    public String getPropertName() {
        return propertName;
    }

    public String getMetaType() {
        return metaType;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
