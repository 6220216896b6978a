/*
 * Holds the mutable, serializable state of one designer session: variables keyed by node id
 * (insertion-ordered), errors, cached macro lists, nodes awaiting a new version, gateway branch
 * membership and a chain of assignment updates. VariableHelper reads the variables and lazily
 * fills the node-name and assignee caches. Gateway membership must be registered outer gateway
 * first, because a node's branch path copies its gateway's own path when added.
 * resetWhenSaveSuccess clears only pending nodes and errors; variables and macro caches survive
 * it.
 */
package kd.bos.nocode.wf.designer.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaHelper;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.OutParam;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

public class WfDesignerCtx implements Serializable {
    private static final long serialVersionUID = 4733445554884921369L;
    private String appId;
    /**
     * 變量信息
     */
    private JSONObject variables = new JSONObject(true);
    /**
     * 错误信息
     */
    private JSONObject errors = new JSONObject();

    /**
     * ExecuteResult macros per node; getMacroByNode refreshes entries for nodes that need a new
     * version.
     */
    private List<NodeMacro> macros = new ArrayList<>();
    /**
     * 节点名称变量
     */
    private List<NodeMacro> nodeNameMacros = new ArrayList<>();
    /**
     * 节点受理人变量
     */
    private List<NodeMacro> assigneeMacros = new ArrayList<>();
    /**
     * 需要发布新版本的节点
     */
    private Set<String> needPublishNewVersionNodeIds = new HashSet<>();

    /**
     * nodeId | Tuple<网关节点id，switchId>
     */
    private Map<String, List<Tuple<String, String>>> belongToGatewayNode = new HashMap<>();

    /**
     * 根据输出参数变量,更新节点中的赋值信息.
     * key:变量值 value:赋值信息
     */
    private Map<String, String> updateAssignmentOfVarMap = new HashMap<>();

    public WfDesignerCtx() {
    }

    public WfDesignerCtx(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JSONObject getVariables() {
        return variables;
    }

    public void setVariables(JSONObject variables) {
        this.variables = variables;
    }

    public JSONObject getErrors() {
        return errors;
    }

    public void setErrors(JSONObject errors) {
        this.errors = errors;
    }

    public List<NodeMacro> getMacros() {
        return macros;
    }

    public void setMacros(List<NodeMacro> macros) {
        this.macros = macros;
    }


    /**
     * For a node listed as needing a new version, its macros are fetched again from its own
     * serialized form on every call until the set is cleared; an empty result keeps the old cached
     * entries.
     */
    public NodeMacro getMacroByNode(NoCodeWfNode node) {
        if (node == null || StringUtils.isBlank(node.getId())) {
            return null;
        }
        boolean needUpdate = this.getNeedPublishNewVersionNodeIds().contains(node.getId());
        if (needUpdate) {
            List<NodeMacro> nodeMacros = NoCodeWorkflowServiceHelper.getNodeMacros("NoCodeFlow", NoCodeWfMetaHelper.serializeToString(node), "ExecuteResult");
            if (nodeMacros != null && !nodeMacros.isEmpty()) {
                // Old entries of this node are removed before adding, so the list never holds two
                // macro sets for the same node.
                this.getMacros().removeIf(m -> m.getNodeId().equalsIgnoreCase(node.getId()));
                this.getMacros().addAll(nodeMacros);
            }
        }

        return this.getMacros().stream().filter(m -> m.getNodeId().equalsIgnoreCase(node.getId())).findFirst().orElse(null);
    }

    public List<NodeMacro> getNodeNameMacros() {
        return nodeNameMacros;
    }

    public void setNodeNameMacros(List<NodeMacro> nodeNameMacros) {
        this.nodeNameMacros = nodeNameMacros;
    }

    public List<NodeMacro> getAssigneeMacros() {
        return assigneeMacros;
    }

    public void setAssigneeMacros(List<NodeMacro> assigneeMacros) {
        this.assigneeMacros = assigneeMacros;
    }

    public Set<String> getNeedPublishNewVersionNodeIds() {
        return needPublishNewVersionNodeIds;
    }

    public void setNeedPublishNewVersionNodeIds(Set<String> needPublishNewVersionNodeIds) {
        this.needPublishNewVersionNodeIds = needPublishNewVersionNodeIds;
    }

    /**
     * 保存成功后重置状态
     */
    public void resetWhenSaveSuccess() {
        // Variables and the macro caches are kept; only the per-save bookkeeping is cleared.
        this.needPublishNewVersionNodeIds.clear();
        errors.clear();
    }

    /**
     * 获取所有网关信息,(网关节点id,网关走向id),多层就是多个tuple
     */

    public Map<String, List<Tuple<String, String>>> getBelongToGatewayNode() {
        return belongToGatewayNode;
    }

    /**
     * @param nodeId        节点id
     * @param gatewayNodeId 网关起始节点id
     * @param switchEdgeId  网关走向id
     */
    public void addBelongToGatewayNode(String nodeId, String gatewayNodeId, String switchEdgeId) {
        // The first non-empty registration for a node wins and later calls are ignored. Path is
        // the gateway's own path plus one tuple: with gateway G2 registered under (G1,s1), adding
        // node N under (G2,t2) gives [(G1,s1),(G2,t2)].
        List<Tuple<String, String>> data = getBelongToGatewayNode().get(nodeId);
        if (data != null && !data.isEmpty()) {
            return;
        }
        data = new ArrayList<>();
        getBelongToGatewayNode().put(nodeId, data);
        // If the gateway itself was not registered yet, the node's path starts at this gateway and
        // loses the outer levels.
        List<Tuple<String, String>> parentBelongTos = this.getParentBelongTos(gatewayNodeId);
        if (parentBelongTos != null && !parentBelongTos.isEmpty()) {
            data.addAll(parentBelongTos);
        }
        data.add(new Tuple<>(gatewayNodeId, switchEdgeId));
    }

    /**
     * 获取网关节点自身所属的上层网关信息
     *
     * @param nodeId 网关起始点id
     * @return 返回一个Tuple集合
     */
    private List<Tuple<String, String>> getParentBelongTos(String nodeId) {
        return getBelongToGatewayNode().get(nodeId);
    }

    /**
     * 判断是否同一网关且不同选择分支
     */
    public boolean isSameGatewayNotSameSwitch(String sourceNodeId, String targetNodeId) {
        // Paths are compared level by level up to the shorter length; true at the first level with
        // the same gateway but a different switch, e.g. [(G1,s1)] vs [(G1,s2)] is true, while
        // either node being unregistered gives false.
        List<Tuple<String, String>> sourceData = getBelongToGatewayNode().get(sourceNodeId);
        List<Tuple<String, String>> targetData = getBelongToGatewayNode().get(targetNodeId);
        if (sourceData == null || sourceData.isEmpty()) {
            return false;
        }
        if (targetData == null || targetData.isEmpty()) {
            return false;
        }
        for (int i = 0; i < sourceData.size(); i++) {
            Tuple<String, String> sourceTuple = sourceData.get(i);
            if (i >= targetData.size()) {
                break;
            }
            Tuple<String, String> targetTuple = targetData.get(i);
            if (sourceTuple.item1.equalsIgnoreCase(targetTuple.item1)
                    && !sourceTuple.item2.equalsIgnoreCase(targetTuple.item2)) {
                //不同分支网关
                return true;
            }
        }
        return false;
    }

    /**
     * 记录节点输出参数变量对应的赋值信息
     */
    public void addUpdateAssignment(OutParam outParam, NoCodeWfNode node, String assignment) {
        // Records assignment under key "${proc.<macro number>.<item number>}" for the macro item
        // whose number equals the out-param number; no macro or no matching item records nothing,
        // and a later call for the same key overwrites.
        NodeMacro macro = getMacroByNode(node);
        if (macro == null) {
            return;
        }
        for (MacroItem item : macro.getItems()) {
            if (outParam.getNumber().equalsIgnoreCase(item.getNumber())) {
                String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                updateAssignmentOfVarMap.put(value, assignment);
                break;
            }
        }
    }

    /**
     * 得到一个赋值信息更新完成之后需要进行级联更新的高级赋值信息
     *
     * @param assignment 更新赋值信息
     * @return 级联更新的高级赋值信息,使用","分隔
     */
    public String getCascadeUpdateAssignment(String assignment) {
        // Follows the recorded chain from the given assignment: with {"A"→"B", "B"→"C"}, input "A"
        // returns "A,B,C".
        List<String> uaList = new ArrayList<>(10);
        uaList.add(assignment);
        findAssignment(uaList, assignment);
        return String.join(",", uaList);
    }

    /**
     * 级联更新的逻辑
     *
     * @param uaList     级联更新的数据
     * @param assignment 需要更新的数据
     */
    private void findAssignment(List<String> uaList, String assignment) {
        // Recursion stops at the first key with no or blank recorded value.
        String toUpdate = updateAssignmentOfVarMap.get(assignment);
        if (!StringUtils.isBlank(toUpdate)) {
            uaList.add(toUpdate);
            findAssignment(uaList, toUpdate);
        }
    }
}
