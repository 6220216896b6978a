// Stand-in for the Kingdee Cosmic platform: a node updating the record another node found or made.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

public class NoCodeWfNodeUpdateBill extends NoCodeWfNodeAutoMicroSrv implements IHasFormId, IHasTriggerProcess {
    private String documentation;
    private List<UpdateSettingItem> setting;
    private String refNodeId;
    private String formId;
    private String triggerProcess;

    @Override
    @JSONField(serialize = false)
    public String getTargetFormId() { return formId; }

    public String getDocumentation() { return documentation; }
    public void setDocumentation(String documentation) { this.documentation = documentation; }
    public List<UpdateSettingItem> getSetting() { return setting; }
    public void setSetting(List<UpdateSettingItem> setting) { this.setting = setting; }
    public String getRefNodeId() { return refNodeId; }
    public void setRefNodeId(String refNodeId) { this.refNodeId = refNodeId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    @Override
    public String getTriggerProcess() { return triggerProcess; }
    public void setTriggerProcess(String triggerProcess) { this.triggerProcess = triggerProcess; }
}
