// Stand-in for the Kingdee Cosmic platform: an approval node.
package kd.bos.nocode.ext.metadata.wf.nodes;

import java.util.List;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.restapi.api.model.DecisionOption;

public class NoCodeWfNodeAudit extends NoCodeWfNode {
    private ParticipantInfo participant;
    private List<DecisionOption> decisionOptions;
    private MsgItem notifyApproverMsg;

    public ParticipantInfo getParticipant() { return participant; }
    public void setParticipant(ParticipantInfo participant) { this.participant = participant; }
    public List<DecisionOption> getDecisionOptions() { return decisionOptions; }
    public void setDecisionOptions(List<DecisionOption> decisionOptions) { this.decisionOptions = decisionOptions; }
    public MsgItem getNotifyApproverMsg() { return notifyApproverMsg; }
    public void setNotifyApproverMsg(MsgItem notifyApproverMsg) { this.notifyApproverMsg = notifyApproverMsg; }
}
