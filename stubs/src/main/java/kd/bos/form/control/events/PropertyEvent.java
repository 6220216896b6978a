// Stand-in for the Kingdee Cosmic platform: an event on a designer property (its name and the client's parameters).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class PropertyEvent extends EventObject {
    private final String propertName;
    private final Map<String, Object> param;

    public PropertyEvent(Object source, String propertName, Map<String, Object> param) {
        super(source);
        this.propertName = propertName;
        this.param = param;
    }

    public String getPropertName() {
        return propertName;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
