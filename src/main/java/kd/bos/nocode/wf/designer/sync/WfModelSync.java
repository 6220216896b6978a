/*
 * Builds the payload the workflow designer uses to sync a no-code workflow model. It walks the
 * graph cells from the iterator helper and hands each node to a type-specific IWfModelSync, which
 * fills the variables and errors objects held by the context. It then trims those objects to the
 * requested node ids, drops hidden variables, and returns an object keyed by the sync type codes.
 * A second path turns a process publish result into the same errors shape, and calcErrorCount
 * reads either payload back to count its error entries.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfModelIteratorHelper;
import kd.bos.nocode.wf.designer.sync.edge.WfModelSequenceEdgeSync;
import kd.bos.nocode.wf.designer.sync.node.NoCodeWfNodeApiInvokeSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelAuditSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelCalculateSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelEndSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelGatewaySync;
import kd.bos.nocode.wf.designer.sync.node.WfModelJudgeSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelNewBillSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelNotifySync;
import kd.bos.nocode.wf.designer.sync.node.WfModelQueryDataSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelStartSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelUpdateBillSync;
import kd.bos.nocode.wf.designer.sync.node.WfModelUserInputSync;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ValidateResultItem;

/**
 * 构建并返回元数据同步返回的数据
 * 算法逻辑：
 * 1、遍历所有节点，每个具体节点根据元数据分别构建 变量、错误两类信息，多个节点构建完成后汇总返回，保持数据结构一致
 * 2、过滤的规则（过滤选择了 推送节点、选择了类型的情况，排除不需要的数据）：
 *  第一步按节点Id过滤
 *  errors：通过节点id快速定位需要的数据
 *  variables:通过key快速定位要用的key；然后removeIf()删除隐藏的变量
 */
@SuppressWarnings("unchecked")
public class WfModelSync {
    /**
     * Keys of each error entry built from a publish result: type always holds the literal errors,
     * msg the message and prop the validated property.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_ERRORS = "errors";
    private static final String KEY_MSG = "msg";
    private static final String KEY_PROP = "prop";

    public static JSONObject buildSyncData(WfDesignerCtx ctx, NoCodeWfMetaData noCodeWfMetaData, NoCodeWfMetaData oldNoCodeWfMetaData, WfDesignerMetaSyncEvent syncArgs) {
        final Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(noCodeWfMetaData, ctx);
        final List<String> nodeIds = syncArgs.getNodeIds();
        final List<String> types = syncArgs.getTypes();
        // An empty types list selects both kinds; otherwise a kind is included when any non-null
        // entry equals its code ignoring case.
        final boolean includeVarsTypes = types.size() == 0
            || types.stream().anyMatch(t -> t != null && t.equalsIgnoreCase(WfConsts.SyncTypeEnum.VARIABLES.getCode()));
        final boolean includeErrTypes = types.size() == 0
            || types.stream().anyMatch(t -> t != null && t.equalsIgnoreCase(WfConsts.SyncTypeEnum.ERRORS.getCode()));
        while (iterator.hasNext()) {
            NoCodeWfGraphCell next = iterator.next();
            // Only cells that are NoCodeWfNode instances are processed; any other cell from the
            // iterator is skipped.
            if (next instanceof NoCodeWfNode) {
                // An empty nodeIds list matches every node; otherwise the cell id must equal one
                // of the ids ignoring case.
                boolean includeNodeIds = nodeIds.size() == 0
                    || nodeIds.stream().anyMatch(n -> n != null && n.equalsIgnoreCase(next.getId()));
                // Variables are collected for every node regardless of the node id filter; that
                // filter is applied to the collected result afterwards by removeUnUseVariables.
                if (includeVarsTypes) {
                    buildVariable(ctx, ctx.getVariables(), next, syncArgs, noCodeWfMetaData, oldNoCodeWfMetaData);
                }
                // Errors are built only for nodes that pass both the node id filter and the type
                // filter.
                if (includeNodeIds && includeErrTypes) {
                    buildError(ctx, ctx.getErrors(), next, syncArgs, noCodeWfMetaData);
                }
            }
        }

        //1 根据更新的节点id，删除多余的 variables
        JSONObject variables = ctx.getVariables().clone();
        // Top-level key removals act on the clone, so the context's own variables object keeps its
        // keys.
        removeUnUseVariables(variables, nodeIds);
        //2 删除隐藏变量
        removeInVisibleVariables(variables);

        //3 根据更新的节点id，删除多余的 errors
        JSONObject errors = removeUnUseErrors(ctx.getErrors(), nodeIds);

        // Each part is added only when non-empty, so a run that produces nothing returns an empty
        // object.
        JSONObject syncData = new JSONObject();
        if (!variables.isEmpty()) {
            syncData.put(WfConsts.SyncTypeEnum.VARIABLES.getCode(), variables);
        }
        if (!errors.isEmpty()) {
            syncData.put(WfConsts.SyncTypeEnum.ERRORS.getCode(), errors);
        }
        return syncData;
    }

    /**
     * Keeps only the keys listed in nodeIds, matched exactly; empty input or an empty id list
     * leaves everything. Example: keys {A, B, C} with nodeIds [B] removes A and C.
     */
    private static void removeUnUseVariables(JSONObject variables, List<String> nodeIds) {
        if (variables.isEmpty() || nodeIds.isEmpty()) {
            return;
        }
        // 根据更新的节点id，删除多余的 variables
        HashSet<String> unUseNodeIds = new HashSet<>();
        unUseNodeIds.addAll(variables.keySet());
        unUseNodeIds.removeAll(nodeIds);//过滤之后，剩余的key都是要删除key
        for (Iterator<String> iterator = unUseNodeIds.iterator(); iterator.hasNext(); ) {
            String next = iterator.next();
            variables.remove(next);
        }
    }

    /**
     * Every value must be a JSONArray, or the cast throws. Hidden entries are removed first, so
     * their children are never visited. Then option.children of each remaining entry is filtered,
     * and deeper levels are left as they are.
     */
    private static void removeInVisibleVariables(JSONObject variables) {
        for (Object value : variables.values()) {
            JSONArray fieldVars = (JSONArray)value;
            fieldVars.removeIf(v -> isNotVisible(v));
            // 删除子属性里的隐藏变量
            for (Object fieldVar : fieldVars) {
                JSONObject fldVar = (JSONObject)fieldVar;
                // A present option must be a Map; entries without one have no children to filter.
                Map<Object, Object> option = (Map<Object, Object>)fldVar.get("option");
                if (option == null) {
                    continue;
                }
                JSONArray childFieldVars = (JSONArray)option.get("children");
                if (childFieldVars == null || childFieldVars.isEmpty()) {
                    continue;
                }
                childFieldVars.removeIf(v -> isNotVisible(v));
            }
        }
    }

    /**
     * An entry is hidden only when option.visible is the same object as Boolean.FALSE. A missing
     * flag, a null, a string "false" or a non-JSONObject entry keeps the entry.
     */
    private static boolean isNotVisible(Object fieldVar) {
        if (fieldVar instanceof JSONObject) {
            return ((JSONObject)fieldVar).get("option") != null
                && ((Map)((JSONObject)fieldVar).get("option")).get("visible") != null
                && ((Map)((JSONObject)fieldVar).get("option")).get("visible") == Boolean.FALSE;
        } else {
            return false;
        }
    }

    /**
     * With nothing to filter, the context's errors object itself is returned; otherwise the result
     * is a clone without the keys absent from nodeIds, matched exactly.
     */
    private static JSONObject removeUnUseErrors(JSONObject errors, List<String> nodeIds) {
        if (errors.isEmpty() || nodeIds.isEmpty()) {
            return errors;
        }
        // 根据更新的节点id，删除多余的 errors
        HashSet<String> unUseNodeIds = new HashSet<>(64);
        unUseNodeIds.addAll(errors.keySet());
        unUseNodeIds.removeAll(nodeIds);//过滤之后，剩余的key都是要删除key
        Iterator<String> iterator = unUseNodeIds.iterator();
        JSONObject clone = errors.clone();
        while (iterator.hasNext()) {
            String next = iterator.next();
            clone.remove(next);
        }
        return clone;
    }

    /**
     * <pre>
     * 根据模型发布的返回结果，构建错误消息
     * </pre>
     */
    public static JSONObject buildSyncDataFromPublish(NoCodeWfMetaData noCodeWfMetaData, ProcPublishResult procPublishResult, WfDesignerCtx ctx) {
        JSONObject errors = new JSONObject();
        final Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(noCodeWfMetaData, ctx);
        // The validation items are copied so that matched ones can be removed without touching the
        // publish result's own list.
        final List<ValidateResultItem> items = new ArrayList<>(procPublishResult.getValidateResult());
        NoCodeWfGraphCell startNode = null;
        while (iterator.hasNext()) {
            NoCodeWfGraphCell next = iterator.next();
            // Only nodes with a non-blank id and name take part, so findValidateResultItem can
            // call getId safely and the name check has a value to compare.
            if (next instanceof NoCodeWfNode
                && !StringUtils.isBlank(next.getId())
                && !StringUtils.isBlank(((NoCodeWfNode)next).getName())) {
                // The first qualifying node in iteration order becomes the fallback owner for
                // errors that match no node.
                if (startNode == null) {
                    startNode = next;
                }
                NoCodeWfNode node = (NoCodeWfNode)next;
                ValidateResultItem validateResultItem = findValidateResultItem(items, node);
                // The item is found by node id ignoring case. In addition, some remaining item,
                // not necessarily the same one, must carry this node's name ignoring case. Only
                // one item is consumed per node. Example: two items with id N1 put the first under
                // N1 and leave the second for the start node.
                if (validateResultItem != null
                    && items.stream().anyMatch(i -> node.getName().equalsIgnoreCase(i.getNodeName()))) {
                    JSONArray theErrors = new JSONArray();
                    JSONObject err = new JSONObject();
                    err.put(KEY_TYPE, KEY_ERRORS);
                    err.put(KEY_MSG, validateResultItem.getMessage());
                    err.put(KEY_PROP, validateResultItem.getProperty());
                    theErrors.add(err);
                    errors.put(node.getId(), theErrors);
                    // Removing the matched item keeps it from being reported again under the start
                    // node.
                    items.remove(validateResultItem); // 已处理就从待处理数组移除
                }
            }
        }
        // 处理那些找不到对应节点的错误，默认放置在起始节点下
        otherErrorPutAtStartNode(startNode, items, errors);
        JSONObject syncData = new JSONObject();
        if (!errors.isEmpty()) {
            syncData.put(WfConsts.SyncTypeEnum.ERRORS.getCode(), errors);
        }
        return syncData;
    }

    /**
     * Returns the first item whose nodeId equals the node id ignoring case, or null when none
     * does.
     */
    private static ValidateResultItem findValidateResultItem(List<ValidateResultItem> validateResultItems,
        NoCodeWfNode node) {
        Optional<ValidateResultItem> first =
            validateResultItems.stream().filter(i -> node.getId().equalsIgnoreCase(i.getNodeId())).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }

    /**
     * Leftover items are appended to any array already stored under the start node id, or to a new
     * one. These entries carry no prop. If no qualifying node was seen, the leftovers are dropped.
     */
    private static void otherErrorPutAtStartNode(NoCodeWfGraphCell startNode, List<ValidateResultItem> items,
        JSONObject errors) {
        if (startNode != null && items.size() > 0) {
            JSONArray theErrors = errors.containsKey(startNode.getId()) ? errors.getJSONArray(startNode.getId()) : new JSONArray();
            for (ValidateResultItem item : items) {
                JSONObject err = new JSONObject();
                err.put(KEY_TYPE, KEY_ERRORS);
                err.put(KEY_MSG, item.getMessage());
                theErrors.add(err);
            }
            errors.put(startNode.getId(), theErrors);
        }
    }

    /**
     * 计算错误项的数量
     * 
     **/
    public static int calcErrorCount(JSONObject syncData) {
        // Reads the errors part by its sync type code; a missing or empty part counts as zero, and
        // values that are not arrays are skipped.
        JSONObject errors = (JSONObject)syncData.get(WfConsts.SyncTypeEnum.ERRORS.getCode());
        if (errors != null && !errors.isEmpty()) {
            int iCount = 0;
            for (Map.Entry<String, Object> entry : errors.entrySet()) {
                Object nodeData = entry.getValue();
                if (nodeData instanceof JSONArray) {
                    JSONArray nodeErrors = (JSONArray)nodeData;
                    if (nodeErrors != null) {
                        iCount += getErrorCountWithSub(nodeErrors);
                    }
                }
            }
            return iCount;
        } else {
            return 0;
        }
    }

    /**
     * A msg that is a JSONObject groups sub-errors: each of its values must be a JSONArray, and
     * their sizes are summed. Any other msg counts as one. Example: [{msg:"x"}, {msg:{a:[e1,e2],
     * b:[e3]}}] gives 1 + 3 = 4.
     */
    private static int getErrorCountWithSub(JSONArray nodeErrors) {
        int size = 0;
        for (Object nodeError : nodeErrors) {
            JSONObject err = (JSONObject)nodeError;
            Object msg = err.get(KEY_MSG);
            if (msg instanceof JSONObject) {
                JSONObject msgSubs = (JSONObject)msg;
                for (Object value : msgSubs.values()) {
                    JSONArray subErrs = (JSONArray)value;
                    size = size + subErrs.size();
                }
            } else {
                size = size + 1;
            }
        }
        return size;
    }

    /**
     * The variables object is stored under the variables code in syncArgs, which is handed to the
     * sync's constructor. A new sync instance is created for each node and each call.
     */
    private static void buildVariable(WfDesignerCtx ctx, JSONObject variables, NoCodeWfGraphCell node,
        WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        syncArgs.getParam().put(WfConsts.SyncTypeEnum.VARIABLES.getCode(), variables);
        IWfModelSync sync = getSync(ctx, node, syncArgs, ncMetaData, oldNcMetaData);
        sync.buildVariable(variables, node);
    }

    private static void buildError(WfDesignerCtx ctx, JSONObject errors, NoCodeWfGraphCell node,
        WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        // The old metadata is passed as null here, so syncs that accept it get null on the error
        // path.
        syncArgs.getParam().put(WfConsts.SyncTypeEnum.ERRORS.getCode(), errors);
        IWfModelSync sync = getSync(ctx, node, syncArgs, ncMetaData, null);
        sync.buildError(errors, node);
    }

    /**
     * The first matching instanceof branch decides the sync, so branch order matters if node types
     * share a hierarchy. A null cell throws KDBizException, and unmatched cell types fall back to
     * WfModelCommonSync.
     */
    private static IWfModelSync getSync(WfDesignerCtx ctx, NoCodeWfGraphCell node, WfDesignerMetaSyncEvent syncArgs,
        NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        if (node == null) {
            throw new KDBizException("no sync");
        } else if (node instanceof NoCodeWfNodeStart) {
            return new WfModelStartSync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfEdge) {
            return new WfModelSequenceEdgeSync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfNodeNotify) {
            return new WfModelNotifySync(ctx, syncArgs, ncMetaData, oldNcMetaData);
        } else if (node instanceof NoCodeWfNodeEnd) {
            return new WfModelEndSync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfNodeAudit) {
            return new WfModelAuditSync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfNodeCalculate) {
            return new WfModelCalculateSync(ctx, syncArgs, ncMetaData, oldNcMetaData);
        } else if (node instanceof NoCodeWfNodeUpdateBill) {
            return new WfModelUpdateBillSync(ctx, syncArgs, ncMetaData, oldNcMetaData);
        } else if (node instanceof NoCodeWfNodeNewBill) {
            return new WfModelNewBillSync(ctx, syncArgs, ncMetaData, oldNcMetaData);
        } else if (node instanceof NoCodeWfNodeQueryData) {
            return new WfModelQueryDataSync(ctx, syncArgs, ncMetaData, oldNcMetaData);
        } else if (node instanceof NoCodeWfNodeGateway) {
            return new WfModelGatewaySync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfNodeJudge) {
            return new WfModelJudgeSync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfNodeUserInput) {
            return new WfModelUserInputSync(ctx, syncArgs, ncMetaData);
        } else if (node instanceof NoCodeWfNodeApiInvoke) {
            return new NoCodeWfNodeApiInvokeSync(ctx, syncArgs, ncMetaData, oldNcMetaData);
        } else {
            return new WfModelCommonSync(ctx, syncArgs, ncMetaData);
        }
    }

    /**
     * Throwing here blocks instantiation even through reflection; the class exposes static methods
     * only.
     */
    private WfModelSync() {
        throw new IllegalStateException("WfModelSync class");
    }
}
