/*
 * Turns the assignment expression of a workflow setting item into an AssignmentInfo that describes
 * the field being assigned: its form, field key, scoped number, reference value, display name,
 * data type and options. Each public method first works out which form the expression points at: a
 * referenced node's target form, a form named in the expression, the start node's main model, or a
 * new-bill node's form. It then looks the field up as a property of that form's main entity type
 * and copies its metadata into the result. Any method returns null when the expression is blank,
 * the referenced node or form cannot be resolved, or the field is not a property of the entity.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.Optional;
import java.util.regex.Matcher;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.utils.NcEntityTypeUtil;

/**
 * Stateless static helper; every call builds a fresh AssignmentInfo and keeps nothing between
 * calls.
 */
public class AssignmentHelper {

    /**
     * 基本取值为计算脚本
     */
    public static AssignmentInfo getAssignmentFieldInfoByCalc(CalcSettingItem calcSettingItem, NoCodeWfMetaData ncMetaData){
        String assignment = calcSettingItem.getAssignment();
        // A blank expression means nothing is assigned, so callers must be ready for a null
        // result.
        if(StringUtils.isBlank(assignment)){
            return null;
        }
        //处理 ${proc.nodeId.模型字段} 形式，需要取该节点的内容（主模型/新模型）
        Matcher matcher = WfConsts.VAR_PROC_PATTERN_OF_EXECUTERESULT.matcher(assignment);
        // matches() needs the whole expression to fit the pattern, so an expression that only
        // contains such a reference inside other text falls through to the model branch below.
        if(matcher.matches()){
            //获取流程定义的字段
            String refNodeId = matcher.group(1);
            String refModelField = matcher.group(2);
            //获取节点绑定的实体类型
            Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(refNodeId)).findFirst();
            if(!first.isPresent()){
                return null;
            }
            //存在节点
            NoCodeWfNode noCodeWfNode = first.get();
            // Only nodes that expose a non-blank target form can be resolved; any other node type
            // yields null.
            if(noCodeWfNode instanceof IHasFormId && StringUtils.isNotBlank(((IHasFormId) noCodeWfNode).getTargetFormId())){
                //适配字段或参数 -- Start
                AssignmentInfo info = new AssignmentInfo();
                String formId = ((IHasFormId) noCodeWfNode).getTargetFormId();
                info.setFormId(formId); //赋值对象，模型下
                // The field must exist on the main entity type of the referenced node's form; a
                // missing type or property yields null.
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                if(dt != null){
                    IDataEntityProperty assignmentProperty = dt.findProperty(refModelField);
                    if(assignmentProperty != null){
                        //赋值字段|参数 -- 业务实体标识
                        info.setFieldId(refModelField);
                        //赋值字段|参数 -- 流程作用域内唯一标识
                        String number = String.format("%s_%s", formId, refModelField);
                        info.setNumber(number);
                        //赋值字段|参数 -- 引用标识
                        String queryNodePkVar = assignment.replaceAll("(\\$\\{proc\\..+?ExecuteResult\\.).+?(\\})", "$1id$2");
                        // Continuing the example, the value becomes
                        // bill_a.amount.${proc.node1.ExecuteResult.id}, which pairs the field with
                        // the record to read it from.
                        String value = String.format("%s.%s.%s", formId, refModelField, queryNodePkVar);
                        info.setValue(value);
                        //赋值字段|参数 -- 名称
                        info.setName(assignmentProperty.getDisplayName() != null ? assignmentProperty.getDisplayName().toString() : assignmentProperty.getName());
                        //赋值字段|参数 -- 类型
                        info.setType(NcEntityTypeUtil.getDataType(assignmentProperty));
                        //赋值字段|参数 -- 选项
                        info.setOption(NcEntityTypeUtil.defaultOptionCustom(assignmentProperty));
                    }else{
                        return null;
                    }
                }else{
                    return null;
                }
                return info;
            }else{
                return null;
            }

        }else {
            // Any expression that is not a node reference is read as a field of the main model,
            // the form bound to the start node.
            AssignmentInfo info = new AssignmentInfo();
            //获取流程定义的字段
            String fieldId = assignment.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
            info.setFieldId(fieldId); //业务实体标识
            info.setNumber(fieldId); //流程作用域内唯一标识
            info.setValue(fieldId);  //引用标识， 如果是取值节点本身，只保留 fieldId
            //赋值对象
            String modelFormId = getModelFormId(ncMetaData);
            info.setFormId(modelFormId);

            //赋值字段|参数 -- 名称 和 类型赋值
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(modelFormId);
            // If the model form has no entity type, the info is still returned, with form, field,
            // number and value set but no name, type or option.
            if(dt != null){
                IDataEntityProperty assignmentProperty = dt.findProperty(fieldId);
                // An unknown field on a resolved entity type makes the whole result null.
                if(assignmentProperty == null){
                    return null;
                }
                info.setName(assignmentProperty.getDisplayName() != null ? assignmentProperty.getDisplayName().toString() : assignmentProperty.getName());
                info.setType(NcEntityTypeUtil.getDataType(assignmentProperty));
                //赋值字段|参数 -- 选项
                info.setOption(NcEntityTypeUtil.defaultOptionCustom(assignmentProperty));
            }
            return info;
        }
    }

    /**
     * 基本取值为更新单据赋值
     */
    public static AssignmentInfo getAssignmentFieldInfoByUpdateBill(UpdateSettingItem updateSettingItem, NoCodeWfMetaData ncMetaData){
        String assignment = updateSettingItem.getAssignment();
        if(StringUtils.isBlank(assignment)){
            return null;
        }
        //处理 ${proc.nodeId.模型字段} 形式，需要取该节点的内容（主模型/新模型）
        Matcher matcher = WfConsts.VAR_PROC_PATTERN_OF_EXECUTERESULT.matcher(assignment);
        // This branch follows the calc version, but number and value are the bare field key,
        // without the form prefix or the ExecuteResult id reference.
        if(matcher.matches()){
            //获取流程定义的字段
            String refNodeId = matcher.group(1);
            String refModelField = matcher.group(2);
            //获取节点绑定的实体类型
            Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(refNodeId)).findFirst();
            if(!first.isPresent()){
                return null;
            }
            //存在节点
            NoCodeWfNode noCodeWfNode = first.get();
            if(noCodeWfNode instanceof IHasFormId && StringUtils.isNotBlank(((IHasFormId) noCodeWfNode).getTargetFormId())){
                //适配字段或参数 -- Start
                AssignmentInfo info = new AssignmentInfo();
                String formId = ((IHasFormId) noCodeWfNode).getTargetFormId();
                info.setFormId(formId); //赋值对象，模型下
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                if(dt != null){
                    IDataEntityProperty assignmentProperty = dt.findProperty(refModelField);
                    if(assignmentProperty != null){
                        //赋值字段|参数 -- 业务实体标识
                        info.setFieldId(refModelField);
                        //赋值字段|参数 -- 流程作用域内唯一標識
                        info.setNumber(refModelField);
                        //赋值字段|参数 -- 引用标识
                        info.setValue(refModelField);
                        //赋值字段|参数 -- 名称
                        info.setName(assignmentProperty.getDisplayName() != null ? assignmentProperty.getDisplayName().toString() : assignmentProperty.getName());
                        //赋值字段|参数 -- 类型
                        info.setType(NcEntityTypeUtil.getDataType(assignmentProperty));
                        //赋值字段|参数 -- 选项
                        info.setOption(NcEntityTypeUtil.defaultOptionCustom(assignmentProperty));
                    }else{
                        return null;
                    }
                }else{
                    return null;
                }
                return info;
            }else{
                return null;
            }

        }else {
            //处理表单字段引用形式，需要取对应表单的内容
            Matcher matcherDisp = WfConsts.VAR_DISP_PATTERN_OF_FIELD.matcher(assignment);
            // The form comes straight from the expression, so no node lookup is done, and an
            // unknown form or field yields null.
            if(matcherDisp.matches()){
                String formId = matcherDisp.group(1);
                String refModelField = matcherDisp.group(2);
                AssignmentInfo info = new AssignmentInfo();
                info.setFormId(formId); //赋值对象
                BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
                if(dt != null){
                    IDataEntityProperty assignmentProperty = dt.findProperty(refModelField);
                    if(assignmentProperty != null){
                        //赋值字段|参数 -- 业务实体标识
                        info.setFieldId(refModelField);
                        //赋值字段|参数 -- 流程作用域内唯一標識
                        info.setNumber(refModelField);
                        //赋值字段|参数 -- 引用标識
                        info.setValue(refModelField);
                        //赋值字段|参数 -- 名称
                        info.setName(assignmentProperty.getDisplayName() != null ? assignmentProperty.getDisplayName().toString() : assignmentProperty.getName());
                        //赋值字段|参数 -- 类型
                        info.setType(NcEntityTypeUtil.getDataType(assignmentProperty));
                        //赋值字段|参数 -- 选项
                        info.setOption(NcEntityTypeUtil.defaultOptionCustom(assignmentProperty));
                    }else{
                        return null;
                    }
                }else{
                    return null;
                }
                return info;
            }

            // Neither pattern matched, so the expression is read as a main-model field, the same
            // way as in the calc fallback.
            AssignmentInfo info = new AssignmentInfo();
            //获取流程定义的字段
            String fieldId = assignment.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
            info.setFieldId(fieldId); //业务实体标识
            info.setNumber(fieldId); //流程作用域内唯一标識
            info.setValue(fieldId);  //引用标識， 如果是取值节点本身，只保留 fieldId
            //赋值对象
            String modelFormId = getModelFormId(ncMetaData);
            info.setFormId(modelFormId);
            //赋值字段|参数 -- 名称 和 类型赋值
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(modelFormId);
            // As in the calc fallback, a missing entity type still returns the info without name,
            // type or option.
            if(dt != null){
                IDataEntityProperty assignmentProperty = dt.findProperty(fieldId);
                if(assignmentProperty == null){
                    return null;
                }
                info.setName(assignmentProperty.getDisplayName() != null ? assignmentProperty.getDisplayName().toString() : assignmentProperty.getName());
                info.setType(NcEntityTypeUtil.getDataType(assignmentProperty));
                //赋值字段|参数 -- 選項
                info.setOption(NcEntityTypeUtil.defaultOptionCustom(assignmentProperty));
            }
            return info;
        }
    }

    /**
     * 基本取值为单据字段赋值
     */
    public static AssignmentInfo getAssignmentFieldInfoByNewBill(NoCodeWfNodeNewBill node, NewSettingItem newSettingItem){
        String assignment = newSettingItem.getAssignment();
        // Both the field key and the node's form are required, because the field is looked up on
        // the form the new bill is created in.
        if(StringUtils.isBlank(assignment) || StringUtils.isBlank(node.getFormId())){
            return null;
        }
        AssignmentInfo info = new AssignmentInfo();
        // The assignment is used as the raw field key; unlike the other methods, no ${model.}
        // wrapper is removed.
        info.setFieldId(assignment); //业务实体标識
        info.setNumber(assignment); //流程作用域内唯一标識
        info.setValue(assignment);  //引用标識， 如果是取值节点本身，只保留 fieldId
        //赋值对象
        String formId = node.getFormId();
        info.setFormId(formId);
        //赋值字段|参数 -- 名称 和 类型赋值
        BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
        // Unlike the model fallbacks, a form with no entity type yields null here instead of a
        // partly filled info.
        if(dt != null){
            IDataEntityProperty assignmentProperty = dt.findProperty(assignment);
            if(assignmentProperty == null){
                return null;
            }
            info.setName(assignmentProperty.getDisplayName() != null ? assignmentProperty.getDisplayName().toString() : assignmentProperty.getName());
            info.setType(NcEntityTypeUtil.getDataType(assignmentProperty));
            //赋值字段|参数 -- 選項
            info.setOption(NcEntityTypeUtil.defaultOptionCustom(assignmentProperty));
        }else{
            return null;
        }
        return info;
    }

    /**
     * 流程为对象， 主模型
     */
    private static String getModelFormId(NoCodeWfMetaData ncMetaData){
        // The main model is the form bound to the start node, and it is used as the assigned
        // object whenever an expression refers to the model itself.
        NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(ncMetaData);
        return startNode.getFormId();
    }
}
