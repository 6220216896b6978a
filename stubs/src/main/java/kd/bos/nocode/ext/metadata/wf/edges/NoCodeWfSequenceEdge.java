// Stand-in for the Kingdee Cosmic platform: the sequence flow between two workflow nodes.
package kd.bos.nocode.ext.metadata.wf.edges;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;

public class NoCodeWfSequenceEdge extends NoCodeWfEdge {
}
