// Stand-in for the Kingdee Cosmic platform: a branching gateway; its closing "null" node has nullNode set.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class NoCodeWfNodeGateway extends NoCodeWfNode {
    private boolean nullNode;
    private String parentIds;

    public boolean isNullNode() { return nullNode; }
    public void setNullNode(boolean nullNode) { this.nullNode = nullNode; }
    /** Ids of the branch ends joined by this node, comma separated. */
    public String getParentIds() { return parentIds; }
    public void setParentIds(String parentIds) { this.parentIds = parentIds; }
}
