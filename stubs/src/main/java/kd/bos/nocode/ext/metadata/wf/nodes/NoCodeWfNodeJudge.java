// Stand-in for the Kingdee Cosmic platform: a condition on a gateway branch.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;

public class NoCodeWfNodeJudge extends NoCodeWfNode {
    private List<FilterItem> filter = new ArrayList<>();
    private String expression;

    public List<FilterItem> getFilter() { return filter; }
    public void setFilter(List<FilterItem> filter) { this.filter = filter; }
    public String getExpression() { return expression; }
    public void setExpression(String expression) { this.expression = expression; }
}
