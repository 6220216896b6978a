// Stand-in for the Kingdee Cosmic platform: a node where a user fills in a record of a form.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;

public class NoCodeWfNodeUserInput extends NoCodeWfNode implements IHasFormId, IHasTriggerProcess {
    private String refNodeId;
    private String triggerProcess;
    private ParticipantInfo inputUser;
    private Map<String, Object> inputContent;
    private String formId;
    private String billId;
    private String taskSubject;

    @Override
    @JSONField(serialize = false)
    public String getTargetFormId() { return formId; }

    public String getRefNodeId() { return refNodeId; }
    public void setRefNodeId(String refNodeId) { this.refNodeId = refNodeId; }
    @Override
    public String getTriggerProcess() { return triggerProcess; }
    public void setTriggerProcess(String triggerProcess) { this.triggerProcess = triggerProcess; }
    public ParticipantInfo getInputUser() { return inputUser; }
    public void setInputUser(ParticipantInfo inputUser) { this.inputUser = inputUser; }
    public Map<String, Object> getInputContent() { return inputContent; }
    public void setInputContent(Map<String, Object> inputContent) { this.inputContent = inputContent; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getBillId() { return billId; }
    public void setBillId(String billId) { this.billId = billId; }
    public String getTaskSubject() { return taskSubject; }
    public void setTaskSubject(String taskSubject) { this.taskSubject = taskSubject; }
}
