/*
 * Sync base for nodes with output parameters. After the inherited variables, each non-empty item
 * of the node's macro becomes one variable whose value is a ${proc.macro.item} expression. Display
 * options for that variable come from the output parameter with the same number. Before each
 * variable is added, reference-bill items and the query data set get their child fields expanded,
 * and subclasses choose how through expendChildren and expendQueryDataSet.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.Map;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.NoCodeWfNodeAutoMicroSrv;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 有输出参数的节点的同步处理：节点宏的每个结果项生成一个变量，单据类结果项展开子字段
 */
public abstract class AbstractWfModelSyncWithOutParams<T extends NoCodeWfNodeAutoMicroSrv> extends AbstractWfModelSyncWithMacro<T> {

    protected AbstractWfModelSyncWithOutParams(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void genVars(T node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
        // Without a macro for the node, only the inherited variables are produced.
        NodeMacro macro = getMacroByNode(node);
        if (macro == null) {
            return;
        }
        for (MacroItem item : macro.getItems()) {
            if (isEmptyMacroItem(item)) {
                continue;
            }
            // The output parameter is matched by number, ignoring case; when none matches, an
            // empty map is used, so later option lookups find nothing.
            Map<String, Object> option = node.getOutParams().stream().filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber()))
                    .map(p -> p.getOption()).findFirst().orElseGet(HashMap::new);
            // Example: macro number M and item number X give the value ${proc.M.X}.
            String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
            expendChildren(node, item, option, value);
            String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
            // The variable title joins the data type caption and the item name through
            // KEY_TITLE_FORMAT.
            addVar(String.format(KEY_TITLE_FORMAT, dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);
        }
    }

    /** 展开结果项的子字段：查询数据集、多选单据、单选单据 */
    protected void expendChildren(T node, MacroItem item, Map<String, Object> option, String value) {
        // The checks run in order: QueryDataSet comes first whatever its type, and the
        // multi-select check comes before the single one, so an item that passes both is expanded
        // once, as multi-select.
        if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
            expendQueryDataSet(node, option, value);
        } else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
            // The bill entity id is read from the option map, so it is null when no matching
            // output parameter supplied one.
            expendChildrenToMultiRefBill(option, (String) option.get("billEntityId"), WfUtils.appendId(value), true);
        } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
            expendChildrenToSimpleRefBill(option, (String) option.get("billEntityId"), WfUtils.appendId(value), false);
        }
    }

    /** 展开查询数据集的子字段；节点没有数据集时不展开 */
    protected void expendQueryDataSet(T node, Map<String, Object> option, String value) {
    }
}
