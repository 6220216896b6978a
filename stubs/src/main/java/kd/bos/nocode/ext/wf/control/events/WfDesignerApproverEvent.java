// Stand-in for the Kingdee Cosmic platform: a request of the approver picker (type user/org/org_manager/node/appRole).
package kd.bos.nocode.ext.wf.control.events;

import java.util.Map;

public class WfDesignerApproverEvent {
    private final String type;
    private final String formNumber;
    private final String nodeId;
    private final Map<String, Object> param;

    public WfDesignerApproverEvent(String type, String formNumber, String nodeId, Map<String, Object> param) {
        this.type = type;
        this.formNumber = formNumber;
        this.nodeId = nodeId;
        this.param = param;
    }

    public String getType() {
        return type;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getNodeId() {
        return nodeId;
    }

    public Map<String, Object> getParam() {
        return param;
    }
}
