// Stand-in for the Kingdee Cosmic platform: what the workflow designer control asks of its plug-in.
package kd.bos.nocode.ext.wf.control;

import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.wf.control.events.WfDesignerApproverEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerBarEvent;
import kd.bos.nocode.ext.wf.control.events.WfDesignerCommonEvent;

public interface NoCodeWfDesignerListener {
    default void designerBarClick(WfDesignerBarEvent e) {
    }

    default void query(WfDesignerCommonEvent e) {
    }

    default void getFilterItemLook(WfDesignerCommonEvent e) {
    }

    default void listconfig(WfDesignerCommonEvent e) {
    }

    default void listTreeConfig(WfDesignerCommonEvent e) {
    }

    default void getTriggerProcess(WfDesignerCommonEvent e) {
    }

    default void addNewRef(WfDesignerCommonEvent e) {
    }

    default void participantMenu(String targetNodeId) {
    }

    default void queryParticipantData(WfDesignerApproverEvent e) {
    }

    default void queryParticipant(WfDesignerApproverEvent e) {
    }

    default void testApi(NoCodeWfNodeApiInvoke node) {
    }

    default void getNoCodeIpList() {
    }
}
