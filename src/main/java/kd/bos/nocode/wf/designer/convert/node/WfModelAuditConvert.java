/*
 * Converter for approval nodes. The display copy carries only the participant. A new version is
 * needed when the participants, decision options or approver notification differ from the saved
 * node. Before save, the texts of the approver notification and of the decision options have their
 * assignee variables rewritten to names by VariableHelper.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.MsgItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.restapi.api.model.DecisionOption;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 流程模型转换 - 审批
 */
public class WfModelAuditConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeAudit> {

    public WfModelAuditConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeAudit convertTo_CreateNode() {
        return new NoCodeWfNodeAudit();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeAudit node, NoCodeWfNodeAudit disp) {
        // Only the participant is copied, and a copy is always reported.
        disp.setParticipant(node.getParticipant());
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeAudit node, NoCodeWfNodeAudit oldNode) {
        if (oldNode == null || node == null) {
            return true;
        }
        // Participants are compared through ParticipantHelper, with the context and metadata.
        // Decision options and the notification are compared as JSON strings, so reordering the
        // options counts as a change.
        return ParticipantHelper.isDiff(node, node.getParticipant(), oldNode, oldNode.getParticipant(), ctx, ncMetaData)
                || !StringUtils.equals(SerializationUtils.toJsonString(node.getDecisionOptions()),
                        SerializationUtils.toJsonString(oldNode.getDecisionOptions()))
                || !StringUtils.equals(SerializationUtils.toJsonString(node.getNotifyApproverMsg()),
                        SerializationUtils.toJsonString(oldNode.getNotifyApproverMsg()));
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeAudit node, NoCodeWfNodeAudit oldNode) {
        // super runs first, so the version check compares the texts before they are rewritten
        // below.
        super.onBeforeSave(node, oldNode);
        MsgItem msg = node.getNotifyApproverMsg();
        // Blank or missing content is left as it is; otherwise the text is replaced in place on
        // the node being saved.
        if (msg != null && StringUtils.isNotBlank(msg.getContent())) {
            msg.setContent(VariableHelper.replaceAssigneeVar2Name(msg.getContent()));
        }
        List<DecisionOption> options = node.getDecisionOptions();
        if (options != null) {
            for (DecisionOption option : options) {
                // A null option list is skipped, and each option with a non-blank message is
                // rewritten the same way as the notification.
                if (StringUtils.isNotBlank(option.getMessage())) {
                    option.setMessage(VariableHelper.replaceAssigneeVar2Name(option.getMessage()));
                }
            }
        }
    }
}
