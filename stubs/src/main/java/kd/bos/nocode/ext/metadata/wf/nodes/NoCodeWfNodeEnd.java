// Stand-in for the Kingdee Cosmic platform: the end node of a workflow.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public class NoCodeWfNodeEnd extends NoCodeWfNode {
}
