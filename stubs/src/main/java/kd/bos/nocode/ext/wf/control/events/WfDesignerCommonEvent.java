// Stand-in for the Kingdee Cosmic platform: a common designer request (form id and parameters).
package kd.bos.nocode.ext.wf.control.events;

import java.util.EventObject;
import java.util.Map;

public class WfDesignerCommonEvent extends EventObject {
    private final String realFormId;
    private final Map<String, Object> param;

    public WfDesignerCommonEvent(Object source, String realFormId, Map<String, Object> param) {
        super(source);
        this.realFormId = realFormId;
        this.param = param;
    }

    public String getRealFormId() {
        return realFormId;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
