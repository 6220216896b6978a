/*
 * Converts calculation nodes, whose settings each assign an expression either to a model field or
 * process variable or to a new custom variable. On save every setting becomes one in-param group
 * calling the calc method and one or two out-params; on display assignment codes are replaced by
 * captions. Out-params are always rebuilt on a fixup request. A new version is needed whenever the
 * serialized settings change.
 */
package kd.bos.nocode.wf.designer.convert.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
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

public class WfModelCalculateConvert extends WfModelAutoMicroServiceConvert<NoCodeWfNodeCalculate> {

    public WfModelCalculateConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeCalculate convertTo_CreateNode() {
        return new NoCodeWfNodeCalculate();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeCalculate node, NoCodeWfNodeCalculate disp) {
        disp.setDocumentation(node.getDocumentation());

        // The display copy keeps only assignment captions and expressions; other setting fields
        // are left unset.
        List<CalcSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            List<CalcSettingItem> dispSetting = new ArrayList<>(setting.size());
            for (CalcSettingItem calcSettingItem : setting) {
                CalcSettingItem item = new CalcSettingItem();

                String expression = calcSettingItem.getExpression();
                // For updates the caption comes from the variable lookup; if no variable is found
                // the display assignment stays empty while the expression is still copied.
                if (calcSettingItem.isUpdateModel()) {
                    // 变量
                    String assignmentTarget = calcSettingItem.getAssignment();
                    JSONObject varItem = VariableHelper.findVariable(node.getId(), assignmentTarget, ctx.getVariables(), ncMetaData, ctx);
                    if (varItem != null && !varItem.isEmpty()) {
                        String captionFromVars = (String) varItem.get("title");
                        item.setAssignment(captionFromVars);
                        String varType = (String) varItem.get("type");

                        // A literal reference-bill value, one that needs no expression parsing, is
                        // shown as the bill's caption rather than its raw value.
                        if (isRefBill(varType) && StringUtils.isNotBlank(expression)
                            && !ExpressDesignMetaHelper.isNeedCallExpressParse(expression)) {
                            Map option = (Map) varItem.get("option");
                            if (option != null) {
                                String entityId = (String) option.get("billEntityId");
                                String dispPropName = (String) option.get("displayProp");
                                if (StringUtils.isNotBlank(dispPropName)) {
                                    // Only the first display property is used, for example "name"
                                    // from "name,number".
                                    dispPropName = dispPropName.split(",")[0];
                                }
                                expression = NcEntityTypeUtil.getBillCaption(entityId, expression, dispPropName);
                            } else {
                                // Without an option map the raw expression is kept.
                                logger.debug("WfModelCalculateConvert.convertTo_disp option is null");
                            }

                        }
                    }
                } else {
                    // Custom variables display their user-given name.
                    item.setAssignment(calcSettingItem.getCustomVarName());
                }
                item.setExpression(expression);
                dispSetting.add(item);
            }
            disp.setSetting(dispSetting);
        }
        return true;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeCalculate node, NoCodeWfNodeCalculate oldNode) {
        // A missing node on either side always counts as a change.
        if (oldNode == null || node == null) {
            return true;
        }

        String newSetting = SerializationUtils.toJsonString(node.getSetting());
        String oldSetting = SerializationUtils.toJsonString(oldNode.getSetting());

        // The comparison is on the JSON text, so it depends on the serializer producing the same
        // field order for equal settings.
        return !StringUtils.equals(newSetting, oldSetting);
    }

    @Override
    protected void genAutoService(NoCodeWfNodeCalculate node, NoCodeWfNodeCalculate oldNode) {
        super.genAutoService(node, oldNode);

        AutoService autoService = node.getAutoService();
        // Sets the method the calc node invokes on the shared nocode service.
        autoService.setMethodName("calc");
    }

    @Override
    protected void genInParams(NoCodeWfNodeCalculate node, NoCodeWfNodeCalculate oldNode) {
        // 重新更新
        List<InParams> result = node.getInParams();
        // Each setting yields one in-param group holding formId, businessKey, an optional
        // assignment and the expression.
        List<CalcSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            for (CalcSettingItem calcSettingItem : setting) {
                InParams inParams = new InParams();
                List<InParam> params = new ArrayList<>(10);

                // 表单ID
                InParam formIdInParam = new InParam();
                formIdInParam.setNumber("formId");
                // The form id is taken from the workflow's start node.
                formIdInParam.setValue(getModelFormId());
                params.add(formIdInParam);

                // bizKey
                InParam businessKeyParam = new InParam();
                businessKeyParam.setNumber("businessKey");
                // Produces the placeholder ${execution.businessKey}, resolved at run time.
                businessKeyParam.setValue(String.format("${execution.%s}", "businessKey"));
                params.add(businessKeyParam);

                String expression = calcSettingItem.getExpression();
                if (calcSettingItem.isUpdateModel()) {
                    // 值赋值(编码)
                    InParam assignmentParam = new InParam();

                    AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByCalc(calcSettingItem,ncMetaData);
                    if (assignmentInfo == null) {
                        // Settings whose target cannot be resolved to field info are skipped
                        // entirely, with no group added.
                        continue;
                    }

                    assignmentParam.setNumber(assignmentInfo.getNumber());
                    assignmentParam.setValue(assignmentInfo.getValue());
                    // prepare
                    expression = prepareExrpess(expression, assignmentInfo.getType());
                    params.add(assignmentParam);
                }

                // 表达式
                InParam expressionInParam = new InParam();
                expressionInParam.setNumber("expression");
                expressionInParam.setValue(expression);
                params.add(expressionInParam);

                inParams.setParams(params);
                result.add(inParams);
            }
        }
    }

    @Override
    protected void genOutParams(NoCodeWfNodeCalculate node, NoCodeWfNodeCalculate oldNode) {
        List<OutParam> outParams = node.getOutParams();
        List<CalcSettingItem> setting = node.getSetting();
        if (setting != null && !setting.isEmpty()) {
            for (CalcSettingItem calcSettingItem : setting) {

                // Update settings produce the target field or variable, plus a hidden id param
                // when it is a reference bill.
                if (calcSettingItem.isUpdateModel()) {

                    OutParam outParam = setupUpdateModelOutParam(node, calcSettingItem);
                    if (outParam != null) {
                        outParams.add(outParam);
                        if (isRefBill(outParam.getType())) {
                            outParams.add(addRefBillIdOutParam(outParam, false));
                        }
                    }
                } else {
                    OutParam outParam = new OutParam();
                    // Custom variables are keyed by assignment and calc id, so "total" with calc
                    // id "c1" gives "total_c1".
                    outParam.setNumber(calcSettingItem.getAssignment() + "_" + calcSettingItem.getCalcId());
                    outParam.setName(calcSettingItem.getCustomVarName());

                    // The stored custom type code is normalised through the enum before being used
                    // as the param type.
                    WfConsts.CustomVarTypeEnum customVarType = WfConsts.CustomVarTypeEnum.getByCode(calcSettingItem.getCustomVarType());
                    outParam.setType(customVarType.getCode());

                    outParams.add(outParam);
                    if (isRefBill(outParam.getType())) {
                        outParams.add(addRefBillIdOutParam(outParam, false));
                    }
                }

            }
        }
    }


    @Override
    protected boolean needFixupOutParams(NoCodeWfNodeCalculate node) {
        // Calculation nodes always regenerate out-params on a fixup request, whatever their
        // current content.
        return true;
    }

    private String getModelFormId() {
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        // Assumes the metadata contains a start node.
        return startNode.getFormId();
    }


    /**
     * 构建更新模型字段或流程变量的outParam
     */
    protected OutParam setupUpdateModelOutParam(NoCodeWfNodeCalculate node, CalcSettingItem calcSettingItem) {
        String assignment = calcSettingItem.getAssignment();
        // A blank assignment yields no out-param.
        if (StringUtils.isBlank(assignment)) {
            return null;
        }
        AssignmentInfo assignmentInfo = AssignmentHelper.getAssignmentFieldInfoByCalc(calcSettingItem, ncMetaData);
        // Without field info, only an assignment that wholly matches the process-variable pattern
        // is resolved, through the variable lookup; anything else yields null.
        if (assignmentInfo == null &&
            !WfConsts.varProcPattern.matcher(assignment).matches()) {
            return null;
        }else if (assignmentInfo == null &&
            WfConsts.varProcPattern.matcher(assignment).matches()){
            JSONObject variable = VariableHelper.findVariable(node.getId(), calcSettingItem.getAssignment(), ctx.getVariables(), ncMetaData, ctx);
            if (variable == null) {
                return null;
            }
            OutParam outParam = new OutParam();
            outParam.setNumber(assignment);
            outParam.setName((String) variable.get("title"));
            outParam.setType((String) variable.get("type"));
            outParam.setAssignment(assignment);
            return outParam;
        }else if (assignmentInfo == null ){
            return null;
        }

        OutParam outParam = new OutParam();
        outParam.setNumber(assignmentInfo.getNumber());
        outParam.setName(assignmentInfo.getName());
        outParam.setType(assignmentInfo.getType());

        String toUpdate = calcSettingItem.getAssignment();
        // The update is registered in the shared context before its cascade assignment is read
        // back.
        ctx.addUpdateAssignment(outParam, node, toUpdate);
        outParam.setAssignment(ctx.getCascadeUpdateAssignment(toUpdate));
        outParam.setOption(assignmentInfo.getOption());

        return outParam;
    }

}
