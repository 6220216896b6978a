// Stand-in for the Kingdee Cosmic platform: a node creating one record, or one per record of another node.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

public class NoCodeWfNodeNewBill extends NoCodeWfNodeAutoMicroSrv implements IHasFormId, IHasTriggerProcess, IHasResultInfo {
    private String documentation;
    private String formId;
    private List<NewSettingItem> setting;
    private String loopby;
    private WfConsts.NewModeEnum newMode;
    private String triggerProcess;

    @Override
    @JSONField(serialize = false)
    public String getTargetFormId() { return formId; }

    @Override
    @JSONField(serialize = false)
    public boolean isMulti() { return newMode == WfConsts.NewModeEnum.multi; }

    public String getDocumentation() { return documentation; }
    public void setDocumentation(String documentation) { this.documentation = documentation; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public List<NewSettingItem> getSetting() { return setting; }
    public void setSetting(List<NewSettingItem> setting) { this.setting = setting; }
    /** The node whose records drive one new record each (newMode multi). */
    public String getLoopby() { return loopby; }
    public void setLoopby(String loopby) { this.loopby = loopby; }
    public WfConsts.NewModeEnum getNewMode() { return newMode; }
    public void setNewMode(WfConsts.NewModeEnum newMode) { this.newMode = newMode; }
    @Override
    public String getTriggerProcess() { return triggerProcess; }
    public void setTriggerProcess(String triggerProcess) { this.triggerProcess = triggerProcess; }
}
