// Stand-in for the Kingdee Cosmic platform: a workflow designer request about one form (query, list config ...).
package kd.bos.nocode.ext.wf.control.events;

import java.util.Map;

public class WfDesignerCommonEvent {
    private final String realFormId;
    private final Map<String, Object> param;

    public WfDesignerCommonEvent(String realFormId, Map<String, Object> param) {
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
