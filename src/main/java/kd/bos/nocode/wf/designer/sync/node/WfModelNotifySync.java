/*
 * Sync for notification nodes. It keeps the inherited macro variable handling and adds validation
 * of the name, notification type, receivers and content.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 通知节点的同步处理：变量只有节点名称
 */
public class WfModelNotifySync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeNotify> {

    public WfModelNotifySync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genErrors(NoCodeWfNodeNotify node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        if (StringUtils.isBlank(node.getNotifytype())) {
            addRequiredErr("notifytype", "通知方式", errors);
        }
        // The receiver is resolved through ParticipantHelper and written back onto the node, so
        // validation also updates the node. It is reported as missing when its resolved source
        // data is empty.
        ParticipantInfo receiver = ParticipantHelper.getParticipantInfo(node, node.getReceiver(), ctx, ncMetaData);
        node.setReceiver(receiver);
        if (receiver.getSourceData().isEmpty()) {
            addRequiredErr("receiver", "通知对象", errors);
        }
        if (StringUtils.isBlank(node.getContent())) {
            addRequiredErr("content", "通知内容", errors);
        } else {
            // Non-blank content is also checked for expression errors, reported under the content
            // key.
            checkExpressionErrors(node.getContent(), errors, node, "content");
        }
    }
}
