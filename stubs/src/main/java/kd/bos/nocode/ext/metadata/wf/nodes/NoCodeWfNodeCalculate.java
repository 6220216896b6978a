// Stand-in for the Kingdee Cosmic platform: a node computing values into fields or process variables.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;

public class NoCodeWfNodeCalculate extends NoCodeWfNodeAutoMicroSrv {
    private String documentation;
    private List<CalcSettingItem> setting;

    public String getDocumentation() { return documentation; }
    public void setDocumentation(String documentation) { this.documentation = documentation; }
    public List<CalcSettingItem> getSetting() { return setting; }
    public void setSetting(List<CalcSettingItem> setting) { this.setting = setting; }
}
