// Stand-in for the Kingdee Cosmic platform: a workflow node run by an automatic micro-service call.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.ArrayList;
import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;

public abstract class NoCodeWfNodeAutoMicroSrv extends NoCodeWfNode {
    private AutoService autoService = new AutoService();
    private List<InParams> inParams = new ArrayList<>();
    private List<OutParam> outParams = new ArrayList<>();

    public AutoService getAutoService() { return autoService; }
    public void setAutoService(AutoService autoService) { this.autoService = autoService; }
    /** One group of arguments per call. */
    public List<InParams> getInParams() { return inParams; }
    public void setInParams(List<InParams> inParams) { this.inParams = inParams; }
    public List<OutParam> getOutParams() { return outParams; }
    public void setOutParams(List<OutParam> outParams) { this.outParams = outParams; }
}
