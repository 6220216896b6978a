/*
 * Converts a notification workflow node. The display copy carries only the notify type and
 * receiver. A new version is needed when the content, notify type, phones, emails or receivers
 * change. Before save, assignee variables in the content are rewritten by VariableHelper. After
 * load, the comma-separated notify types on both the node and its display copy are cut down to the
 * message channels currently enabled.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.api.MessageChannels;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/**
 * 流程模型转换 - 通知
 */
public class WfModelNotifyConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeNotify> {


    public WfModelNotifyConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeNotify convertTo_CreateNode() {
        return new NoCodeWfNodeNotify();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeNotify node, NoCodeWfNodeNotify disp) {
        disp.setNotifytype(node.getNotifytype());
        disp.setReceiver(node.getReceiver());
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeNotify node, NoCodeWfNodeNotify oldNode) {
        if (oldNode == null || node == null) {
            return true;
        }
        // Receivers are compared by ParticipantHelper with the designer context and metadata, not
        // by plain string equality.
        return !StringUtils.equals(node.getContent(), oldNode.getContent())
                || !StringUtils.equals(node.getNotifytype(), oldNode.getNotifytype())
                || !StringUtils.equals(node.getPhones(), oldNode.getPhones())
                || !StringUtils.equals(node.getEmails(), oldNode.getEmails())
                || ParticipantHelper.isDiff(node, node.getReceiver(), oldNode, oldNode.getReceiver(), ctx, ncMetaData);
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeNotify node, NoCodeWfNodeNotify oldNode) {
        super.onBeforeSave(node, oldNode);
        // Blank content is saved as is, without the assignee rewrite.
        if (StringUtils.isNotBlank(node.getContent())) {
            node.setContent(VariableHelper.replaceAssigneeVar2Name(node.getContent()));
        }
    }

    @Override
    public void onAfterLoad(NoCodeWfNodeNotify node) {
        super.onAfterLoad(node);
        // The enabled-channel map is fetched once, and only its keys are used, for both the node
        // and its display copy.
        Map<String, Object> enableChannelMap = MessageCenterServiceHelper.getEnableChannel();
        Set<String> enableChannels = enableChannelMap.keySet();
        rebuildNotifyType(node, enableChannels);
        // The display copy is cast to a notification node, so onAfterLoad depends on getDisp
        // returning this node type.
        rebuildNotifyType((NoCodeWfNodeNotify) node.getDisp(), enableChannels);
    }

    private void rebuildNotifyType(NoCodeWfNodeNotify nodeNotify, Set<String> enableChannels) {
        String notifyType = nodeNotify.getNotifytype();
        if (!StringUtils.isNotBlank(notifyType)) {
            return;
        }
        //这里排除掉已禁用的消息通道
        notifyType = Arrays.stream(notifyType.split(",")).filter(type -> MessageChannels.MC.getNumber().equalsIgnoreCase(type) || enableChannels.contains(type))
                .collect(Collectors.joining(","));
        nodeNotify.setNotifytype(notifyType);
    }
}
