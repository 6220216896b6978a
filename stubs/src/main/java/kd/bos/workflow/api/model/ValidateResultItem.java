// Stand-in for the Kingdee Cosmic platform: one problem found when publishing a workflow.
package kd.bos.workflow.api.model;

public class ValidateResultItem {
    private String nodeId;
    private String nodeName;
    private String message;
    private String property;

    public String getNodeId() { return nodeId; }
    public void setNodeId(String nodeId) { this.nodeId = nodeId; }
    public String getNodeName() { return nodeName; }
    public void setNodeName(String nodeName) { this.nodeName = nodeName; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }
}
