// Stand-in for the Kingdee Cosmic platform: a node of a no-code workflow model.
package kd.bos.nocode.ext.metadata.wf;

public class NoCodeWfNode extends NoCodeWfGraphCell {
    private String name;
    private String itemId;
    private String handleStatus;
    private NoCodeWfNode disp;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getHandleStatus() { return handleStatus; }
    public void setHandleStatus(String handleStatus) { this.handleStatus = handleStatus; }
    /** A copy of the node with captions in place of ids, for display. */
    public NoCodeWfNode getDisp() { return disp; }
    public void setDisp(NoCodeWfNode disp) { this.disp = disp; }
}
