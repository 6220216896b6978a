/*
 * Looks up workflow designer variables kept in a JSON object keyed by node id, where each entry is
 * an array of variable objects with "title", "type", "value" and an optional "option" map that can
 * nest "children". Lookups walk graph cells in the order given by WfModelIteratorHelper and stop
 * after the requested node, so only variables of cells visited up to and including that node are
 * found. Other methods resolve the entity a reference variable points to and the pk expression of
 * a referenced node. Node-name and assignee macro numbers are fetched from
 * NoCodeWorkflowServiceHelper and cached in WfDesignerCtx, and helpers also rewrite assignee
 * placeholders and build show columns for a form.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.mservice.svc.attach.IAttachmentProp;
import kd.bos.mservice.svc.picture.IPictureProp;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.IHasFormId;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.property.INoCodeGraphicDisplayProp;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.property.INoCodeRichTextProp;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.ShowColumnInfo;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

import org.jetbrains.annotations.Nullable;

public class VariableHelper {


    /**
     * Throws so that the class can only be used through its static methods.
     */
    private VariableHelper() {
        throw new IllegalStateException("VariableHelper class");
    }

    /**
     * 查询变量
     */
    public static JSONObject findVariable(String nodeId, String varValue, JSONObject variables, NoCodeWfMetaData noCodeWfMetaData, WfDesignerCtx ctx) {
        // Null is returned for a null or empty variables object or a blank node id or value,
        // before any iteration.
        if (variables == null || variables.isEmpty() || StringUtils.isBlank(nodeId)
                || StringUtils.isBlank(varValue)) return null;
        // The process name is a built-in variable not stored under any node, so a fresh object is
        // built instead of searching.
        if ("${proc.procName}".equalsIgnoreCase(varValue)) {
            return getProcNameVariable();
        }
        // The cell's own variables are checked before the break, so the current node's variables
        // are visible; if nodeId never matches a cell, every cell is searched.
        Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(noCodeWfMetaData, ctx);
        while (iterator.hasNext()) {
            NoCodeWfGraphCell next = iterator.next();
            JSONObject varFromNode = findVarFromNodeByValue(next, varValue, variables);
            if (varFromNode != null) {
                return varFromNode;
            }
            if (nodeId.equalsIgnoreCase(next.getId())) {
                break;
            }
        }
        return null;
    }

    /**
     * 查询变量
     */
    public static JSONObject findVariableByNumber(String nodeId, String varNumber, JSONObject variables,
                                                  NoCodeWfMetaData noCodeWfMetaData, WfDesignerCtx ctx) {
        // Same walk as findVariable, but a variable matches when its value contains the number,
        // and there is no process-name shortcut.
        if (variables == null || variables.isEmpty() || StringUtils.isBlank(nodeId)
                || StringUtils.isBlank(varNumber)) return null;
        Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(noCodeWfMetaData, ctx);
        while (iterator.hasNext()) {
            NoCodeWfGraphCell next = iterator.next();
            JSONObject varFromNode = findVarFromNodeContainNumber(next, varNumber, variables);
            if (varFromNode != null) {
                return varFromNode;
            }
            if (nodeId.equalsIgnoreCase(next.getId())) {
                break;
            }
        }
        return null;
    }

    private static JSONObject getProcNameVariable() {
        JSONObject procNameVar = new JSONObject();
        procNameVar.put("title", "[文本]流程名称");
        procNameVar.put("type", "text");
        procNameVar.put("value", "${proc.procName}");
        return procNameVar;
    }


    /**
     * Each top-level variable of the cell is tested first, then its option.children tree
     * depth-first, so a top-level match earlier in the array wins over a nested one later.
     */
    private static JSONObject findVarFromNodeByValue(NoCodeWfGraphCell next, String varValue, JSONObject variables) {
        JSONArray vars = (JSONArray) variables.get(next.getId());
        if (vars == null || vars.isEmpty()) return null;
        for (Object var : vars) {
            JSONObject v = (JSONObject) var;
            String value = (String) v.get("value");
            if (varValue.equalsIgnoreCase(value)) {
                return v;
            }
            // "option" is read as a Map, and descent happens only when it has a "children" key; an
            // empty or null children list skips to the next variable.
            if (v.containsKey("option") && ((Map) v.get("option")).containsKey("children")) {
                List<?> children = (List) ((Map) v.get("option")).get("children");
                if (children == null || children.isEmpty()) continue;
                JSONObject childVar = loopFindChildren(children, varValue);
                if (childVar != null) {
                    return childVar;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search: for children [A with children [B], C] the order tried is A, B,
     * C, and the first case-insensitive value match is returned.
     */
    private static JSONObject loopFindChildren(List<?> children, String varValue) {
        for (Object child : children) {
            JSONObject c = (JSONObject) child;
            String childValue = (String) c.get("value");
            if (varValue.equalsIgnoreCase(childValue)) {
                return c;
            }
            if (c.containsKey("option") && ((Map) c.get("option")).containsKey("children")) {
                List<?> grandChildren = (List) ((Map) c.get("option")).get("children");
                if (grandChildren == null || grandChildren.isEmpty()) continue;
                JSONObject childVar = loopFindChildren(grandChildren, varValue);
                if (childVar != null) {
                    return childVar;
                }
            }
        }
        return null;
    }


    /**
     * Matching is a case-sensitive substring test, unlike the case-insensitive equality used by
     * value lookups; number "amount" matches both "${proc.n1.amount}" and
     * "${proc.n1.amountTotal}", whichever comes first in the array.
     */
    public static JSONObject findVarFromNodeContainNumber(NoCodeWfGraphCell next, String varNumber, JSONObject variables) {
        JSONArray vars = (JSONArray) variables.get(next.getId());
        if (vars == null || vars.isEmpty()) return null;
        for (Object var : vars) {
            JSONObject v = (JSONObject) var;
            String value = (String) v.get("value");
            if (value.contains(varNumber)) {
                return v;
            }
        }
        return null;
    }

    /**
     * These three getters return null for a null or empty variable rather than reading the key.
     */
    public static String getVarTitle(JSONObject variable) {
        if (variable == null || variable.isEmpty()) return null;
        return (String) variable.get("title");
    }

    public static String getVarValue(JSONObject variable) {
        if (variable == null || variable.isEmpty()) return null;
        return (String) variable.get("value");
    }

    /**
     * variables type
     */
    public static String getVarType(JSONObject variable) {
        if (variable == null || variable.isEmpty()) return null;
        return (String) variable.get("type");
    }

    /**
     * 获取引用类型变量所引用的实体id
     */
    public static String getFormIdFromRefbillVariable(String nodeId, String varValue, JSONObject variables, NoCodeWfMetaData noCodeWfMetaData, WfDesignerCtx ctx) {
        ThreeTuple<String, IDataEntityProperty, JSONObject> info = getInfoFromRefbillVariable(nodeId, varValue, variables, noCodeWfMetaData, ctx);
        if (info == null) {
            return null;
        }
        return info.item1;
    }

    /**
     * Returns (entity id, reference property, found variable), trying three sources in order: a
     * visible variable, a ${model.x} field of the start node's form, then a node execute-result
     * expression; the property slot is null when the id came from a variable.
     */
    public static ThreeTuple<String, IDataEntityProperty, JSONObject> getInfoFromRefbillVariable(String nodeId, String varValue, JSONObject variables, NoCodeWfMetaData noCodeWfMetaData, WfDesignerCtx ctx) {
        JSONObject variable = findVariable(nodeId, varValue, variables, noCodeWfMetaData, ctx);
        if (variable != null && !variable.isEmpty()) {
            // A top-level billEntityId wins; the option's billEntityId is read only when the
            // top-level one is blank, and the id may still be null when returned.
            String entityId = (String) variable.get("billEntityId");
            if (StringUtils.isBlank(entityId) &&
                    variable.get("option") != null) {
                Map option = (Map) variable.get("option");
                entityId = (String) option.get("billEntityId");
            }
            return new ThreeTuple<>(entityId, null, variable);
        }
        // 尝试从主实体中取
        Matcher mModel = WfConsts.varModelPattern.matcher(varValue);
        // Each ${model.x} occurrence is tried in turn; the first whose field is a reference
        // property on the start form decides the result.
        while (mModel.find()) {
            String modelVar = mModel.group();
            // Strips the wrapper, e.g. "${model.material}" becomes "material".
            String fieldId = modelVar.replaceAll("\\$\\{model\\.(.+?)\\}", "$1");
            NoCodeWfNodeStart startNode = NoCodeWfMetaHelper.getStartNode(noCodeWfMetaData);
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(startNode.getFormId());
            // A missing entity type ends the whole lookup with null, not just this occurrence.
            if (dt == null) {
                return null;
            }
            IDataEntityProperty refBillProp = dt.findProperty(fieldId);
            if (refBillProp instanceof INoCodeRefBillProp) {
                return new ThreeTuple<>(((INoCodeRefBillProp) refBillProp).getBillEntityId(), refBillProp, variable);
            }
        }
        /**
         * 比如${proc.cewjc.model.material}从引用类型字段
         */
        Matcher matcher = WfConsts.VAR_PROC_PATTERN_OF_EXECUTERESULT.matcher(varValue);
        // The whole value must match; group 1 is used as the node id and group 2 as the field on
        // that node's target form.
        if (matcher.matches()) {
            String refNodeId = matcher.group(1);
            String refModelField = matcher.group(2);
            // The referenced node is searched among all nodes by case-insensitive id, without the
            // iterator cut-off used elsewhere.
            Optional<NoCodeWfNode> first = noCodeWfMetaData.getNodes().stream().filter(n -> n.getId().equalsIgnoreCase(refNodeId)).findFirst();
            if (!first.isPresent()) {
                return null;
            }
            NoCodeWfNode noCodeWfNode = first.get();
            // Only a node that exposes a non-blank target form id can supply an entity.
            if (!(noCodeWfNode instanceof IHasFormId) ||
                    !StringUtils.isNotBlank(((IHasFormId) noCodeWfNode).getTargetFormId())) {
                return null;
            }
            String formId = ((IHasFormId) noCodeWfNode).getTargetFormId();
            BillEntityType dt = NcEntityTypeUtil.getMainEntityType(formId);
            if (dt == null) {
                return null;
            }
            IDataEntityProperty refBillProp = dt.findProperty(refModelField);
            if (refBillProp instanceof INoCodeRefBillProp) {
                return new ThreeTuple<>(((INoCodeRefBillProp) refBillProp).getBillEntityId(), refBillProp, variable);
            } else if (Objects.isNull(refBillProp)) {
                return new ThreeTuple<>(formId, null, variable);
            }
        }
        return null;
    }

    /**
     * 获取节点输出参数中的pk变量
     */
    public static JSONObject getOutParamPkIdVariable(String nodeId, JSONObject variables) {
        // Returns the first variable of the node whose type is "pk" case-insensitively and which
        // counts as visible: it has no option, or its option's "visible" is not Boolean.FALSE.
        if (variables == null || variables.isEmpty() || StringUtils.isBlank(nodeId)) return null;
        JSONArray vars = (JSONArray) variables.get(nodeId);
        if (vars == null || vars.isEmpty()) return null;
        for (Object var : vars) {
            JSONObject v = (JSONObject) var;
            // pk类型一定是实体的id
            String type = (String) v.get("type");
            if ("pk".equalsIgnoreCase(type)) {
                if (v.get("option") == null || ((Map) v.get("option")).get("visible") != Boolean.FALSE) {
                    return v;
                }
            }

        }
        return null;
    }

    /**
     * 获取${proc.cewjc.model.material} 中的Pkid
     */
    public static String getVarOfNodeFormPkId(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData, JSONObject variables, WfDesignerCtx ctx) {
        // The variables object must be non-null here, since only its emptiness is checked.
        if (StringUtils.isBlank(refNodeId) || ncMetaData == null || variables.isEmpty()) {
            return null;
        }
        // The referenced node must be visited by the iterator no later than nodeId and must carry
        // a form id.
        NoCodeWfNode targetNode = getRefNode(nodeId, refNodeId, ncMetaData, ctx);
        if (!(targetNode instanceof IHasFormId)) {
            return null;
        }
        //判断是否同一选择分支 同一个网关不同选择分支返回null
        if (ctx.isSameGatewayNotSameSwitch(nodeId, refNodeId)) {
            return null;
        }
        // The start node's record id is the execution business key, giving
        // "${execution.businessKey}".
        if (targetNode instanceof NoCodeWfNodeStart) {
            return String.format("${execution.%s}", "businessKey");
        }
        // A stored pk output variable of the target node is preferred over asking the workflow
        // service.
        JSONObject outParamPkIdVar = getOutParamPkIdVariable(targetNode.getId(), variables);
        if (outParamPkIdVar != null && !outParamPkIdVar.isEmpty()) {
            return (String) outParamPkIdVar.get("value");
        }
        // Fallback: ExecuteResult macros for the whole serialized model; a pk item not named
        // "visible" is preferred, then any pk item, e.g. macro "n1" with item "id" gives
        // "${proc.n1.id}".
        List<NodeMacro> macros = NoCodeWorkflowServiceHelper.getNodeMacros(NoCodeWfMetaHelper.serializeToString(ncMetaData), "ExecuteResult");
        Optional<NodeMacro> firstMacro = macros.stream().filter(m -> targetNode.getId().equalsIgnoreCase(m.getNodeId())).findFirst();
        if (firstMacro.isPresent()) {
            NodeMacro macro = firstMacro.get();
            Optional<MacroItem> firstMacroItem = macro.getItems().stream().filter(i -> "pk".equalsIgnoreCase(i.getDataType()) && !"visible".equalsIgnoreCase(i.getName())).findFirst();
            if (firstMacroItem.isPresent()) {
                return String.format("${proc.%s.%s}", macro.getNumber(), firstMacroItem.get().getNumber());
            }
            Optional<MacroItem> firstPkItem = macro.getItems().stream().filter(i -> "pk".equalsIgnoreCase(i.getDataType())).findFirst();
            if (firstPkItem.isPresent()) {
                return String.format("${proc.%s.%s}", macro.getNumber(), firstPkItem.get().getNumber());
            }
        }
        return null;
    }

    /**
     * Returns the last cell matching refNodeId among those visited up to and including nodeId, or
     * null when it is not reached before the break; matching cells are read as NoCodeWfNode.
     */
    @Nullable
    public static NoCodeWfNode getRefNode(String nodeId, String refNodeId, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
        NoCodeWfNode targetNode = null;
        Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(ncMetaData, ctx);
        while (iterator.hasNext()) {
            NoCodeWfGraphCell next = iterator.next();
            if (refNodeId.equalsIgnoreCase(next.getId())) {
                targetNode = (NoCodeWfNode) next;
            }
            // The match is taken before this check, so refNodeId equal to nodeId returns that node
            // itself.
            if (nodeId.equalsIgnoreCase(next.getId())) {
                break;
            }
        }
        return targetNode;
    }


    /**
     * Cached macros are searched first; on a miss the full NodeName list is reloaded for the
     * serialized model and searched again, so a node without a macro causes a service call on
     * every request.
     */
    public static String getNodeNameVar(String nodeId, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        String nodeNameNumber = getNodeNameVarFromCtx(nodeId, ctx);
        if (StringUtils.isNotBlank(nodeNameNumber)) {
            return nodeNameNumber;
        }
        String modelJson = NoCodeWfMetaHelper.serializeToString(ncMetaData);
        // Replaces the whole cached list, not just this node's entry.
        ctx.setNodeNameMacros(NoCodeWorkflowServiceHelper.getNodeMacros(modelJson, "NodeName"));
        return getNodeNameVarFromCtx(nodeId, ctx);
    }

    private static String getNodeNameVarFromCtx(String nodeId, WfDesignerCtx ctx) {
        return ctx.getNodeNameMacros().stream().filter(m -> nodeId.equalsIgnoreCase(m.getNodeId())).map(NodeMacro::getNumber).findFirst().orElse(null);
    }

    /**
     * Same cache-then-reload scheme as getNodeNameVar, using the Assignee macro list.
     */
    public static String getNodeAssigneeVar(String nodeId, WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        String assigneeVar = getNodeAssigneeVarFromCtx(nodeId, ctx);
        if (StringUtils.isNotBlank(assigneeVar)) {
            return assigneeVar;
        }
        String modelJson = NoCodeWfMetaHelper.serializeToString(ncMetaData);
        ctx.setAssigneeMacros(NoCodeWorkflowServiceHelper.getNodeMacros(modelJson, "Assignee"));
        return getNodeAssigneeVarFromCtx(nodeId, ctx);
    }

    /**
     * Assignee变量转name变量 ${proc.cewjc.Assignee.name}，只替换第一个"@@"之前的内容
     */
    public static String replaceAssigneeVar2Name(String content) {
        // Example: "${proc.n1.Assignee}@@${proc.n2.Assignee}" becomes
        // "${proc.n1.Assignee.name}@@${proc.n2.Assignee}"; without "@@" every placeholder in the
        // content is rewritten.
        if (StringUtils.isNotBlank(content)) {
            String[] split = content.split("@@", -1);
            if (split.length > 1) {
                // The second split drops trailing empty strings, but its first element is the same
                // as split[0].
                String realContent = content.split("@@")[0];
                // The lazy match inserts ".name" before the closing brace of each
                // ${proc....Assignee} placeholder in the first segment.
                realContent = realContent.replaceAll("(\\$\\{proc\\..+?Assignee)(\\})", "$1.name$2");
                // The -1 split keeps trailing empty segments, so a trailing "@@" survives the
                // rejoin; only element 0 is swapped for the rewritten text.
                String[] arr = ArrayUtils.clone(split);
                arr = ArrayUtils.remove(arr, 0);
                arr = ArrayUtils.add(arr, 0, realContent);
                return String.join("@@", arr);
            } else {
                return content.replaceAll("(\\$\\{proc\\..+?Assignee)(\\})", "$1.name$2");
            }
        }
        return content;
    }

    /**
     * 是否引用了节点的受理人
     */
    public static boolean isAssigneeVar(String varValue) {
        if (StringUtils.isBlank(varValue)) {
            return false;
        }
        // The pattern must match the whole value, not just a part of it.
        return WfConsts.varProcPattern_ASSIGNEE.matcher(varValue).matches();
    }

    private static String getNodeAssigneeVarFromCtx(String nodeId, WfDesignerCtx ctx) {
        return ctx.getAssigneeMacros().stream().filter(m -> nodeId.equalsIgnoreCase(m.getNodeId())).map(NodeMacro::getNumber).findFirst().orElse(null);
    }


    public static List<ShowColumnInfo> getShowColumnsIncludePk(String formId) {
        // Each column gets its form id under "ownerFormId" in its option map, so a column still
        // tells which form it came from after lists are combined.
        List<ShowColumnInfo> showColumnsIncludePk = NcEntityTypeUtil.getShowColumnsIncludePk(formId, property -> !defaultIgnoreProp(property));
        for (ShowColumnInfo info : showColumnsIncludePk) {
            info.getOption().put("ownerFormId", formId);
        }
        return showColumnsIncludePk;
    }


    private static boolean defaultIgnoreProp(IDataEntityProperty fieldProp) {
        // Excluded from show columns: geo points, fields whose parent is an entry type, rich text,
        // name-version entries, graphic display, attachments and pictures.
        return fieldProp instanceof GeoPointProp || fieldProp.getParent() instanceof EntryType || fieldProp instanceof INoCodeRichTextProp
                || fieldProp instanceof NameVersionEntryProp
                || fieldProp instanceof INoCodeGraphicDisplayProp
                || fieldProp instanceof IAttachmentProp
                || fieldProp instanceof IPictureProp;
    }
}
