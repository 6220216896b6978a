/*
 * Converts a user-input workflow node into a display copy and decides whether a new version must
 * be published. It also prepares the node for saving. Like other reference-based nodes, it finds
 * its referenced node by id in the workflow metadata and copies that node's target form id. On
 * save, it also records the pk variable of the referenced record as the bill id and rewrites the
 * task subject.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.ParticipantHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

public class WfModelUserInputConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeUserInput> {
    public WfModelUserInputConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeUserInput convertTo_CreateNode() {
        return new NoCodeWfNodeUserInput();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeUserInput node, NoCodeWfNodeUserInput disp) {
        String refNodeId = node.getRefNodeId();
        if (StringUtils.isNotBlank(refNodeId)) {
            NoCodeWfNode refNode = getRefNode(node);
            if (refNode != null) {
                String targetFormId = ((IHasFormId) refNode).getTargetFormId();
                String formCaption = NcEntityTypeUtil.getFormCaption(targetFormId);

                disp.setRefNodeId(String.format("%s（%s）", refNode.getName(), formCaption));

                if (StringUtils.isNotBlank(node.getTriggerProcess())) {
                    disp.setTriggerProcess(node.getTriggerProcessDisp(targetFormId));
                }
            }
        }
        disp.setInputUser(node.getInputUser());
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeUserInput node, NoCodeWfNodeUserInput oldNode) {
        if (oldNode == null || node == null) {
            return true;
        }

        // check refNodeId
        boolean diffRefNodeId = !StringUtils.equals(node.getRefNodeId(), oldNode.getRefNodeId());
        if (diffRefNodeId) {
            return true;
        }

        // check inputContent
        boolean diffInputContent = isDiffInputContent(node.getInputContent(), oldNode.getInputContent());
        if (diffInputContent) {
            return true;
        }

        // check inputUser
        if (ParticipantHelper.isDiff(node, node.getInputUser(), oldNode, oldNode.getInputUser(), ctx, ncMetaData)) {
            return true;
        }

        return false;
    }

    /**
     * Two nulls count as equal and exactly one null counts as different; otherwise the maps are
     * compared as JSON text, so a key whose value changed from 1 to 2 is a difference.
     */
    private boolean isDiffInputContent(Map<String, Object> newContent, Map<String, Object> oldContent) {
        if (newContent == null || oldContent == null) {
            return newContent != oldContent;
        }
        String newJson = SerializationUtils.toJsonString(newContent);
        String oldJson = SerializationUtils.toJsonString(oldContent);
        return !StringUtils.equals(newJson, oldJson);
    }


    /**
     * Matches the reference id against the metadata node ids, ignoring case, and takes the first
     * match. Returns null for a blank id or when no node matches.
     */
    private NoCodeWfNode getRefNode(NoCodeWfNodeUserInput node) {
        String refNodeId = node.getRefNodeId();
        if (StringUtils.isBlank(refNodeId)) {
            return null;
        }
        Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream()
                .filter(n -> refNodeId.equalsIgnoreCase(n.getId())).findFirst();
        if (first.isPresent()) {
            return first.get();
        } else {
            return null;
        }
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeUserInput node, NoCodeWfNodeUserInput oldNode) {
        // Here the superclass save steps run first and the form id is fixed afterwards.
        super.onBeforeSave(node, oldNode);

        fixupFormId(node);

        // 组装需要传播的变量值
        String varOfNodeFormPkId = VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData, ctx.getVariables(), ctx);
        // The bill id holds the variable that refers to the referenced record's pk, so the value
        // can be passed on to later steps.
        node.setBillId(varOfNodeFormPkId);

        // 任务主题替换
        if (StringUtils.isNotBlank(node.getTaskSubject())) {
            // Assignee variables in a non-blank task subject are replaced with names by
            // VariableHelper.
            node.setTaskSubject(VariableHelper.replaceAssigneeVar2Name(node.getTaskSubject()));
        }
    }

    @Override
    public void onFixupOutParams(NoCodeWfNodeUserInput node) {
        super.onFixupOutParams(node);
        // An existing form id is kept; it is derived again only when blank.
        if(StringUtils.isBlank(node.getFormId())){
            fixupFormId(node);
        }
    }

    /**
     * Clears the form id when the referenced node is missing or has no form id.
     */
    private void fixupFormId(NoCodeWfNodeUserInput node) {
        NoCodeWfNode refNode = getRefNode(node);
        if (refNode instanceof IHasFormId) {
            node.setFormId(((IHasFormId) refNode).getTargetFormId());
        }
        else {
            node.setFormId(null);
        }
    }
}
