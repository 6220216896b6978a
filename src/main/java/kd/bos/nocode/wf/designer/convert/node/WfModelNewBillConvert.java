/*
 * Turns a node that creates bill records into two things: a display copy for the designer and the
 * parameter lists of an auto-microservice call. convertTo_disp builds the display copy. It swaps
 * form ids for captions, turns literal reference-bill values into bill captions, URL-decodes combo
 * values and turns the loopby node id into that node's caption. genAutoService, genInParams and
 * genOutParams fill the service definition, which is stored on the node itself. Its method name is
 * always newBill. Each resolvable setting item yields one input group, and the output mode depends
 * on getNewMode. Several helpers look up the loopby node by id in ncMetaData, either as a node
 * list or as an iterated graph.
 */
package kd.bos.nocode.wf.designer.convert.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AutoService;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParam;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.InParams;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.URLCodecUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.ExpressDesignMetaHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfModelIteratorHelper;

/**
 * 流程模型转换 - 新建单据
 */
public class WfModelNewBillConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeNewBill> {

    public WfModelNewBillConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeNewBill convertTo_CreateNode() {
        return new NoCodeWfNodeNewBill();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeNewBill node, NoCodeWfNodeNewBill disp) {
        // The display copy holds readable captions in place of ids. This method always returns
        // true.
        disp.setDocumentation(node.getDocumentation());
        String formId = node.getFormId();
        if (StringUtils.isNotBlank(formId)) {
            // The trigger-process display text is built only when a form id is present, because
            // getTriggerProcessDisp needs that form id to resolve it.
            disp.setFormId(getFormCaption(node));
            if (StringUtils.isNotBlank(node.getTriggerProcess())){
                disp.setTriggerProcess(node.getTriggerProcessDisp(formId));
            }
        }
        List<NewSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            // Each item is rebuilt as a new NewSettingItem, so this loop never writes to the
            // node's own setting items.
            List<NewSettingItem> dispSetting = new ArrayList<>(setting.size());
            for (NewSettingItem newSettingItem : setting) {
                NewSettingItem item = new NewSettingItem();
                String expression = newSettingItem.getExpression();
                // When the assigned field cannot be resolved, the display item keeps a null
                // assignment and the raw expression.
                AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByNewBill(node,newSettingItem);
                if (assignmentInfo != null) {
                    item.setAssignment(assignmentInfo.getName());
                    // Only reference-bill fields qualify for a caption lookup. The expression must
                    // be a literal value that needs no expression parsing, and the option map must
                    // name a billEntityId. Only the first display property is passed on, so
                    // "name,number" uses just "name".
                    if (isRefBill(assignmentInfo.getType()) && StringUtils.isNotBlank(expression) && !ExpressDesignMetaHelper.isNeedCallExpressParse(expression)
                            && assignmentInfo.getOption().containsKey("billEntityId")) {
                        String billEntityId = (String) assignmentInfo.getOption().get("billEntityId");
                        String dispPropName = (String) assignmentInfo.getOption().get("displayProp");
                        if (StringUtils.isNotBlank(dispPropName)){
                            dispPropName = dispPropName.split(",")[0];
                        }
                        expression = NcEntityTypeUtil.getBillCaption(billEntityId,expression,dispPropName);
                    }else if (assignmentInfo.getType().startsWith("combo") && StringUtils.isNotEmpty(expression)) {
                        expression = URLCodecUtils.decode(expression);
                    }


                }
                item.setExpression(expression);
                dispSetting.add(item);
            }
            disp.setSetting(dispSetting);
        }
        if (StringUtils.isNotBlank(node.getLoopby())) {
            // The value may be null when the loopby id matches no node, or when the node is
            // neither an IHasFormId nor an API-invoke node.
            disp.setLoopby(getLoopByRefNodeFormCaption(node));
        }
        disp.setNewMode(node.getNewMode());
        return true;
    }


    private String getFormCaption(NoCodeWfNodeNewBill node) {
        if (StringUtils.isNotBlank(node.getFormId())) {
            return NcEntityTypeUtil.getFormCaption(node.getFormId());
        }
        // convertTo_disp only calls this when the form id is not blank, so this empty-string
        // branch serves other callers.
        return "";
    }


    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeNewBill node, NoCodeWfNodeNewBill oldNode) {
        // If either side is missing, the comparison is treated as a change.
        if (oldNode == null || node == null)
            return true;
        if (!StringUtils.equals(node.getFormId(), oldNode.getFormId()))
            return true;
        // Settings are compared by their JSON text. Reordering the same items therefore also
        // counts as a change and forces a new version.
        String newSetting = SerializationUtils.toJsonString(node.getSetting());
        String oldSetting = SerializationUtils.toJsonString(oldNode.getSetting());
        return !StringUtils.equals(newSetting, oldSetting);
    }


    @Override
    protected void genAutoService(NoCodeWfNodeNewBill node, NoCodeWfNodeNewBill oldNode) {
        // The superclass builds the AutoService first, and this only renames the method. Calling
        // this before super would let the super call decide the method name.
        super.genAutoService(node, oldNode);
        AutoService autoService = node.getAutoService();
        autoService.setMethodName("newBill");
    }


    @Override
    protected void genInParams(NoCodeWfNodeNewBill node, NoCodeWfNodeNewBill oldNode) {
        // Groups are appended to the node's existing in-param list. An empty or null setting adds
        // nothing.
        List<InParams> result = node.getInParams();
        String modelFormId = getModelFormId();
        String refNodeFormId = node.getFormId();
        List<NewSettingItem> setting = node.getSetting();
        if (setting == null || setting.isEmpty())
            return;

        // Each setting item becomes its own InParams group, and the first four params are repeated
        // in every group.
        for (NewSettingItem newSettingItem : setting) {
            InParams inParams = new InParams();
            List<InParam> params = new ArrayList<>(10);
            InParam businessFormIdInParam = new InParam();
            businessFormIdInParam.setNumber("businessFormId");
            businessFormIdInParam.setValue(modelFormId);
            params.add(businessFormIdInParam);

            InParam businessKeyParam = new InParam();
            businessKeyParam.setNumber("businessKey");
            // This yields the literal "${execution.businessKey}", which is left for the process
            // runtime to resolve.
            businessKeyParam.setValue(String.format("${execution.%s}", "businessKey"));
            params.add(businessKeyParam);

            InParam refFormIdInParam = new InParam();
            refFormIdInParam.setNumber("refFormId");
            refFormIdInParam.setValue(refNodeFormId);
            params.add(refFormIdInParam);

            InParam triggerProcess = new InParam();
            triggerProcess.setNumber("triggerProcess");
            triggerProcess.setValue(node.getTriggerProcess());
            params.add(triggerProcess);

            String expression = newSettingItem.getExpression();
            InParam assignmentParam = new InParam();
            AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByNewBill(node,newSettingItem);
            // An item whose assignment cannot be resolved contributes no group at all. The params
            // already built for it are dropped.
            if (assignmentInfo != null) {
                assignmentParam.setNumber(assignmentInfo.getNumber());
                assignmentParam.setValue(assignmentInfo.getValue());
                // The expression is reshaped for the field type by the inherited prepareExrpess
                // before it is sent.
                expression = prepareExrpess(expression,assignmentInfo.getType());
                params.add(assignmentParam);
                InParam expressionInParam = new InParam();
                expressionInParam.setNumber("expression");
                expressionInParam.setValue(expression);
                params.add(expressionInParam);

                InParam newMode = new InParam();
                newMode.setNumber("newMode");
                newMode.setValue(node.getNewMode());
                params.add(newMode);
                // loopby is sent only in multi mode. Its value is null unless the loop source node
                // exposes a QueryDataSet output.
                if (node.getNewMode() == WfConsts.NewModeEnum.multi) {
                    InParam loopBy = new InParam();
                    loopBy.setNumber("loopby");
                    loopBy.setValue(getLoopByRefNodeQueryDataIDVar(node));
                    params.add(loopBy);
                }
                inParams.setParams(params);
                result.add(inParams);
            }
        }
    }

    @Override
    protected void genOutParams(NoCodeWfNodeNewBill node, NoCodeWfNodeNewBill oldNode) {
        // Output params are appended to the node's own list. A null or empty setting adds none, in
        // either mode.
        List<OutParam> outParams = node.getOutParams();
        List<NewSettingItem> setting = node.getSetting();
        if (setting == null || setting.isEmpty()) {
            return;
        }
        // In one mode, each assigned field of the new record becomes an output, tagged with the
        // target form as ownerFormId.
        if (node.getNewMode() == WfConsts.NewModeEnum.one) {
            if (!StringUtils.isNotBlank(node.getFormId()) || setting == null || setting.isEmpty())
                return;
            for (NewSettingItem newSettingItem : setting) {
                OutParam outParam = setupUpdateModelOutParam(node, newSettingItem);
                if (outParam != null) {
                    outParams.add(outParam);
                    outParam.getOption().put("ownerFormId", node.getFormId());
                    // A reference-bill field also gets a companion id output, built by the
                    // inherited addRefBillIdOutParam and tagged with the same owner form.
                    if (isRefBill(outParam.getType())) {
                        OutParam refBillIdOutParam = addRefBillIdOutParam(outParam, false);
                        refBillIdOutParam.getOption().put("ownerFormId", node.getFormId());
                        outParams.add(refBillIdOutParam);
                    }
                }
            }
            // A single primary-key output for the target form is added after all field outputs.
            addPkIdOutParam(outParams,node.getFormId());
        } else {
            // Any other mode exposes the created records as one multi-record query output,
            // labelled "新增的记录".
            genMultiQueryDataOutParam(outParams, "新增的记录", node);
        }

    }

    @Override
    protected boolean needFixupOutParams(NoCodeWfNodeNewBill node) {
        // Always true, so the inherited out-param fixup runs for every node of this type.
        return true;
    }

    private String getModelFormId() {
        // The model's business form is the start node's form. A model without a start node would
        // fail here.
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        return startNode.getFormId();
    }

    /**
     * Returns null when the item has no assignment or the field cannot be resolved. Otherwise the
     * output copies the field's number, name, type and option map.
     */
    protected OutParam setupUpdateModelOutParam(NoCodeWfNodeNewBill node, NewSettingItem newSettingItem) {
        String assignment = newSettingItem.getAssignment();
        if (StringUtils.isBlank(assignment)) {
            return null;
        }

        AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByNewBill(node,newSettingItem);
        if (assignmentInfo == null) {
            return null;
        }

        OutParam outParam = new OutParam();
        outParam.setNumber(assignmentInfo.getNumber());
        outParam.setName(assignmentInfo.getName());
        outParam.setType(assignmentInfo.getType());
        outParam.setOption(assignmentInfo.getOption());
        return outParam;
    }

    private boolean isMultiRefNode(NoCodeWfNodeNewBill node) {
        NoCodeWfNode loopByRefNode = getLoopByRefNode(node);
        // The loop source counts as multi-record only if it is an auto-microservice node with an
        // output numbered "QueryDataSet", compared case-insensitively.
        if (loopByRefNode != null && loopByRefNode instanceof NoCodeWfNodeAutoMicroSrv) {
            List<OutParam> outParams = ((NoCodeWfNodeAutoMicroSrv) loopByRefNode).getOutParams();
            return outParams.stream().anyMatch(o -> "QueryDataSet".equalsIgnoreCase(o.getNumber()));
        }
        return false;
    }

    /**
     * 取批量查询显示记录参照节点的ID变量
     */
    private String getLoopByRefNodeQueryDataIDVar(NoCodeWfNodeNewBill node) {
        // Returns null unless the loop source is multi-record and loopby is set. It then finds the
        // graph cell with the loopby id and prefers a variable numbered "QueryDataSet_id".
        if (!isMultiRefNode(node) || StringUtils.isBlank(node.getLoopby())) {
            return null;
        }
        Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(ncMetaData, ctx);
        while (iterator.hasNext()) {
            NoCodeWfGraphCell next = iterator.next();
            if (node.getLoopby().equalsIgnoreCase(next.getId())) {
                JSONObject refVar = VariableHelper.findVarFromNodeContainNumber(next, "QueryDataSet_id", ctx.getVariables());
                if (refVar == null) {
                    // Fallback: the plain "QueryDataSet" variable is used, and its value is
                    // redirected to the id form when possible.
                    refVar = VariableHelper.findVarFromNodeContainNumber(next, "QueryDataSet", ctx.getVariables());
                    if (refVar == null) {
                        return null;
                    }
                    String sValue = (String) refVar.get("value");
                    if (StringUtils.isNotBlank(sValue)) {
                        // The rewrite happens only for a process variable that is neither an
                        // assignee reference nor already in id form.
                        if (WfConsts.varProcPattern.matcher(sValue).matches()
                                && (!WfConsts.varProcPattern_ASSIGNEE.matcher(sValue).find())
                                && (!WfConsts.varProcWithIdPattern.matcher(sValue).matches())) {
                            // Inserts "_id" before the closing brace, so "${proc.orders}" becomes
                            // "${proc.orders_id}".
                            sValue = sValue.replaceAll("(\\$\\{proc\\..+?)(\\})", "$1_id$2");
                        }
                        return sValue;
                    }
                }
                if (refVar == null) {
                    return null;
                }
                return (String) refVar.get("value");
            }
        }
        return null;
    }

    private NoCodeWfNode getLoopByRefNode(NoCodeWfNodeNewBill node) {
        String nodeId = node.getLoopby();
        if (StringUtils.isBlank(nodeId)) {
            return null;
        }
        // Takes the first node whose id matches case-insensitively, and returns null when none
        // matches.
        Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> nodeId.equalsIgnoreCase(n.getId())).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    private String getLoopByRefNodeFormCaption(NoCodeWfNodeNewBill node) {
        NoCodeWfNode loopByRefNode = getLoopByRefNode(node);
        if (loopByRefNode == null) {
            return null;
        }
        if (loopByRefNode instanceof IHasFormId) {
            // Nodes with a target form are shown as "name（form caption）" with full-width
            // parentheses. API-invoke nodes are shown by name only, and any other node type yields
            // null.
            return String.format("%s（%s）", loopByRefNode.getName(), ((IHasFormId) loopByRefNode).getTargetFormCaption());
        } else if (loopByRefNode instanceof NoCodeWfNodeApiInvoke) {
            return loopByRefNode.getName();
        }
        return null;
    }
}
