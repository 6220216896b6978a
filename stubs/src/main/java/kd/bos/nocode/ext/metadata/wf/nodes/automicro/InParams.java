// Stand-in for the Kingdee Cosmic platform: the arguments of one workflow micro-service call.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.ArrayList;
import java.util.List;

public class InParams {
    private List<InParam> params = new ArrayList<>();

    public List<InParam> getParams() { return params; }
    public void setParams(List<InParam> params) { this.params = params; }
}
