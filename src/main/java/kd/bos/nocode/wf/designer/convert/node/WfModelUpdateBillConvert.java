/*
 * Converts an update-record workflow node into three things: a display copy, a decision on whether
 * a new version must be published, and the parameters of an automated service call named
 * updateBill. The node points through its reference id to another node in the workflow metadata,
 * and that node is looked up again each time it is needed. Each update setting item that resolves
 * to an assignment field yields one input parameter group. Unless the referenced node returns
 * multiple results, each such item also yields one output parameter. On save and during output
 * fix-up, the node's form id is copied from the referenced node's target form, so later steps read
 * the same form id.
 */
package kd.bos.nocode.wf.designer.convert.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasResultInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

public class WfModelUpdateBillConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeUpdateBill> {
    public WfModelUpdateBillConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeUpdateBill convertTo_CreateNode() {
        return new NoCodeWfNodeUpdateBill();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeUpdateBill node, NoCodeWfNodeUpdateBill disp) {

        disp.setDocumentation(node.getDocumentation());

        String refNodeId = node.getRefNodeId();
        String targetFormId = null;
        if (StringUtils.isNotBlank(refNodeId)) {
            NoCodeWfNode refNode = getRefNode(node);
            if (refNode != null) {
                targetFormId = ((IHasFormId) refNode).getTargetFormId();
                String formCaption = NcEntityTypeUtil.getFormCaption(targetFormId);
                // The reference is shown as the node name with the form caption in full-width
                // parentheses; for example, a node named Query1 whose form caption is Orders
                // displays as Query1（Orders）.
                disp.setRefNodeId(String.format("%s（%s）", refNode.getName(), formCaption));

                // The trigger process display text is set only when the reference resolved,
                // because it needs the referenced target form id.
                if (StringUtils.isNotBlank(node.getTriggerProcess())) {
                    disp.setTriggerProcess(node.getTriggerProcessDisp(targetFormId));
                }
            }
        }

        List<UpdateSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            List<UpdateSettingItem> dispSetting = new ArrayList<>(setting.size());

            // Each item is copied into a fresh item. If the assignment does not resolve, the copy
            // keeps a null assignment but still carries the raw expression.
            for (UpdateSettingItem updateSettingItem : setting) {
                UpdateSettingItem item = new UpdateSettingItem();
                // 处理表达式
                String expression = updateSettingItem.getExpression();
                AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByUpdateBill(updateSettingItem, ncMetaData);
                if (assignmentInfo != null) {
                    item.setAssignment(assignmentInfo.getName());
                    // A reference-bill field whose expression is a literal, one that needs no
                    // expression parsing, has that literal replaced by the caption of the record
                    // looked up in billEntityId.
                    if (isRefBill(assignmentInfo.getType()) && StringUtils.isNotBlank(expression)
                            && !ExpressDesignMetaHelper.isNeedCallExpressParse(expression)
                            && assignmentInfo.getOption().containsKey("billEntityId")) {
                        String billEntityId = (String)assignmentInfo.getOption().get("billEntityId");
                        String dispPropName= (String) assignmentInfo.getOption().get("displayProp");
                        if (StringUtils.isNotBlank(dispPropName)) {
                            // Only the first entry of a comma-separated display property list is
                            // used; for example, "name,number" becomes "name".
                            dispPropName = dispPropName.split(",")[0];
                        }
                        expression = NcEntityTypeUtil.getBillCaption(billEntityId, expression, dispPropName);
                    }
                }

                item.setExpression(expression);

                dispSetting.add(item);
            }
            disp.setSetting(dispSetting);
        }
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeUpdateBill node, NoCodeWfNodeUpdateBill oldNode) {
        if (oldNode == null || node == null) {
            return true;
        }

        // check refNodeId
        boolean diffRefNodeId = !StringUtils.equals(node.getRefNodeId(), oldNode.getRefNodeId());
        if (diffRefNodeId) {
            return true;
        }

        // check triggerProcess
        if (!StringUtils.equals(node.getTriggerProcess(), oldNode.getTriggerProcess())) {
            return true;
        }

        // Settings are compared through their JSON text, so the same items in a different order
        // count as a change.
        String newSetting = SerializationUtils.toJsonString(node.getSetting());
        String oldSetting = SerializationUtils.toJsonString(oldNode.getSetting());
        return !StringUtils.equals(newSetting, oldSetting);
    }

    /**
     * 更新函数
     */
    @Override
    protected void genAutoService(NoCodeWfNodeUpdateBill node, NoCodeWfNodeUpdateBill oldNode) {
        // The superclass call runs first and the method name is set afterwards, so updateBill is
        // the value left on the node's AutoService.
        super.genAutoService(node, oldNode);

        //构造调用对象
        AutoService autoService = node.getAutoService();
        autoService.setMethodName("updateBill");
    }

    @Override
    protected void genInParams(NoCodeWfNodeUpdateBill node, NoCodeWfNodeUpdateBill oldNode) {

        // New groups are appended to whatever list the node already holds; it is not cleared here.
        List<InParams> result = node.getInParams();

        //流程模型formId
        String modelFormId = getModelFormId();
        //被修改参考的formId
        String refNodeFormId = getRefNodeFormId(node);

        //获取NodeForm的PkId
        String varOfNodeFormPkId = VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData
                , ctx.getVariables(), ctx);

        List<UpdateSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            for (UpdateSettingItem updateSettingItem : setting) {
                InParams inParams = new InParams();

                // Every group has the same parameter order: businessFormId, businessKey,
                // refFormId, pkId and triggerProcess, followed by the assignment field and its
                // expression.
                List<InParam> params = new ArrayList<>(10);
                InParam businessFormIdInParam = new InParam();
                businessFormIdInParam.setNumber("businessFormId");
                businessFormIdInParam.setValue(modelFormId);
                params.add(businessFormIdInParam);
                InParam businessKeyParam = new InParam();
                businessKeyParam.setNumber("businessKey");
                // This produces the placeholder text ${execution.businessKey} rather than a
                // concrete key.
                businessKeyParam.setValue(String.format("${execution.%s}", "businessKey"));
                params.add(businessKeyParam);

                InParam refFormIdInParam = new InParam();
                refFormIdInParam.setNumber("refFormId");
                refFormIdInParam.setValue(refNodeFormId);
                params.add(refFormIdInParam);

                InParam pkIdParam = new InParam();
                pkIdParam.setNumber("pkId");
                pkIdParam.setValue(varOfNodeFormPkId);
                params.add(pkIdParam);
                InParam triggerProcess = new InParam();
                triggerProcess.setNumber("triggerProcess");
                triggerProcess.setValue(node.getTriggerProcess());
                params.add(triggerProcess);

                String expression = updateSettingItem.getExpression();
                InParam assignmentParam = new InParam();
                AssignmentInfo assignmentInfo = AssignmentHelper
                        .getAssignmentFieldInfoByUpdateBill(updateSettingItem, ncMetaData);
                // An item whose assignment field cannot be resolved gets no group at all; the
                // parameters built so far for it are discarded.
                if (assignmentInfo != null) {
                    assignmentParam.setNumber(assignmentInfo.getNumber());
                    assignmentParam.setValue(assignmentInfo.getValue());

                    // The expression is passed through prepareExrpess together with the target
                    // field's type before it is stored as a parameter.
                    expression = prepareExrpess(expression, assignmentInfo.getType());
                    params.add(assignmentParam);
                    InParam expressionInParam = new InParam();
                    expressionInParam.setNumber("expression");
                    expressionInParam.setValue(expression);
                    params.add(expressionInParam);

                    inParams.setParams(params);

                    result.add(inParams);
                }
            }
        }
    }

    /**
     * Matches the reference id against the metadata node ids, ignoring case, and takes the first
     * match. Returns null when the id is blank or no node matches.
     */
    private NoCodeWfNode getRefNode(NoCodeWfNodeUpdateBill node) {
        String nodeId = node.getRefNodeId();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> nodeId.equalsIgnoreCase(n.getId())).findFirst();
        if (first.isPresent()) {
            return first.get();
        } else {
            return null;
        }
    }

    /**
     * Returns null when the referenced node is missing or does not implement IHasFormId.
     */
    private String getRefNodeFormId(NoCodeWfNodeUpdateBill node) {
        NoCodeWfNode refNode = getRefNode(node);
        if (refNode != null && refNode instanceof IHasFormId) {
            return ((IHasFormId) refNode).getTargetFormId();
        }
        return null;
    }

    @Override
    protected void genOutParams(NoCodeWfNodeUpdateBill node, NoCodeWfNodeUpdateBill oldNode) {
        List<OutParam> outParams = node.getOutParams();
        List<UpdateSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            NoCodeWfNode refNode = getRefNode(node);
            if (refNode instanceof IHasResultInfo && ((IHasResultInfo) refNode).isMulti()) {
                // 修改多条时
                genMultiQueryDataOutParam(outParams, "修改的记录", node);
            }
            else {
                String refNodeFormId = getRefNodeFormId(node);
                for (UpdateSettingItem updateSettingItem : setting) {
                    OutParam outParam = setupUpdateModelOutParam(updateSettingItem, node);
                    if (outParam != null) {
                        // Each per-field output is tagged with the referenced form as its owner.
                        outParam.getOption().put("ownerFormId", refNodeFormId);
                        outParams.add(outParam);
                        if (isRefBill(outParam.getType())) {
                            // A reference-bill field also gets a companion id output, whose owner
                            // is this node's own form id as set by fixupFormId.
                            OutParam refBillIdOutParam = addRefBillIdOutParam(outParam, false);
                            refBillIdOutParam.getOption().put("ownerFormId", node.getFormId());
                            outParams.add(refBillIdOutParam);
                        }
                    }
                }

                // The pk id output is added once, after all field outputs.
                addPkIdOutParam(outParams, refNodeFormId);
            }
        }
    }

    /**
     * Returns null when the assignment is blank or does not resolve; the caller skips such items.
     */
    protected OutParam setupUpdateModelOutParam(UpdateSettingItem updateSettingItem, NoCodeWfNodeUpdateBill node) {
        String assignment = updateSettingItem.getAssignment();
        if (StringUtils.isBlank(assignment)) {
            return null;
        }
        AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByUpdateBill(updateSettingItem, ncMetaData);
        if (assignmentInfo == null) {
            return null;
        }
        OutParam outParam = new OutParam();
        outParam.setNumber(assignmentInfo.getNumber());
        outParam.setName(assignmentInfo.getName());
        outParam.setType(assignmentInfo.getType());
        String toUpdate = updateSettingItem.getAssignment();
        // The output is registered with the context before the cascade assignment is read back for
        // the same target, so that lookup already includes this registration.
        ctx.addUpdateAssignment(outParam, node, toUpdate);
        outParam.setAssignment(ctx.getCascadeUpdateAssignment(toUpdate));
        outParam.setOption(assignmentInfo.getOption());
        return outParam;
    }

    /**
     * The model form id is the form id of the workflow's start node.
     */
    private String getModelFormId() {
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        return startNode.getFormId();
    }

    @Override
    public void onBeforeSave(NoCodeWfNodeUpdateBill node, NoCodeWfNodeUpdateBill oldNode) {
        // The form id is set before the superclass save steps run, so those steps read the updated
        // value.
        fixupFormId(node);
        super.onBeforeSave(node, oldNode);
    }

    @Override
    public void onFixupOutParams(NoCodeWfNodeUpdateBill node) {
        super.onFixupOutParams(node);

        // A form id already present is kept; it is derived again only when blank.
        if(StringUtils.isBlank(node.getFormId())) {
            fixupFormId(node);
        }
    }

    @Override
    protected boolean needFixupOutParams(NoCodeWfNodeUpdateBill node) {
        return true;
    }

    /**
     * Clears the form id when the referenced node is missing or has no form id, so a removed
     * reference does not leave a stale form behind.
     */
    private void fixupFormId(NoCodeWfNodeUpdateBill node) {
        NoCodeWfNode refNode = getRefNode(node);
        if (refNode instanceof IHasFormId) {
            node.setFormId(((IHasFormId) refNode).getTargetFormId());
        }
        else {
            node.setFormId(null);
        }
    }
}
