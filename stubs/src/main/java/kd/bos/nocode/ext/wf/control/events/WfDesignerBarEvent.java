// Stand-in for the Kingdee Cosmic platform: a click on the workflow designer's bar (save ...).
package kd.bos.nocode.ext.wf.control.events;

import java.util.EventObject;
import java.util.Map;

public class WfDesignerBarEvent extends EventObject {
    private final String barItemKey;
    private final Map<String, Object> param;

    public WfDesignerBarEvent(Object source, String barItemKey, Map<String, Object> param) {
        super(source);
        this.barItemKey = barItemKey;
        this.param = param;
    }

    public String getBarItemKey() {
        return barItemKey;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
