/*
 * Builds variables and errors for a workflow node that updates a bill. genVars adds the base
 * class's variables, then one ${proc.<macro>.<item>} variable per non-empty item of the node's
 * macro. Each item takes its option from the out parameter with the same number, and query
 * datasets and bill references are expanded into child fields. genErrors requires a name, a
 * reference node whose form record key resolves, valid trigger-process settings and at least one
 * assignment setting. Assignment field info for each setting comes from AssignmentHelper.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.info.UpdateSettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;
import kd.bos.workflow.api.model.NodeMacro;

/**
 * 更新单据节点的同步处理
 */
public class WfModelUpdateBillSync extends AbstractWfModelSyncWithMacro<NoCodeWfNodeUpdateBill> {

    /**
     * Error type key passed to addErr for errors that are not required-field errors.
     */
    public static final String ERROR = "error";

    public WfModelUpdateBillSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);

    }

    @Override
    protected void genVars(NoCodeWfNodeUpdateBill node, JSONArray fieldVars) {
        super.genVars(node, fieldVars);
        //根据节点设置匹配宏选项中的选中的字段项
        NodeMacro macro = getMacroByNode(node);
        // Without a macro for the node, only the base variables are produced.
        if (macro != null) {
            for (MacroItem item : macro.getItems()) {
                if (isEmptyMacroItem(item)) {
                    continue;
                }
                // Item numbers match out-parameter numbers case-insensitively; with no match, an
                // empty option map is used.
                Map<String, Object> option = node.getOutParams().stream().filter(p -> p.getNumber().equalsIgnoreCase(item.getNumber())).map(p -> p.getOption()).findFirst().orElseGet(HashMap::new);
                // For example, macro "m1" and item "count" give "${proc.m1.count}".
                String value = String.format("${proc.%s.%s}", macro.getNumber(), item.getNumber());
                // A query dataset, matched case-insensitively, expands the node's own form under
                // the plain value path. Bill references expand their referenced form under the
                // id-appended path.
                if ("QueryDataSet".equalsIgnoreCase(item.getNumber())) {
                    //查询数据集
                    String formId = node.getFormId();
                    expendChildrenToMultiRefBill(option, formId, value, false);
                } else if (NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {//多选单据子字段
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToMultiRefBill(option, formId, newValue, true);
                } else if (NcEntityTypeUtil.isRefBill(item.getDataType())) {
                    //单选单据子字段展开
                    String formId = (String) option.get("billEntityId");
                    String newValue = WfUtils.appendId(value);
                    expendChildrenToSimpleRefBill(option, formId, newValue, false);
                }
                // The caption is computed from the data type and the option together.
                String dataTypeCaption = NcEntityTypeUtil.getDataTypeCaption(item.getDataType(), option);
                addVar(String.format(KEY_TITLE_FORMAT, dataTypeCaption, item.getName()), value, item.getDataType(), option, fieldVars, node);
            }
        }
    }

    /**
     * 节点变量字段常规校验
     * 生成节点的错误信息
     */
    @Override
    protected void genErrors(NoCodeWfNodeUpdateBill node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        if (StringUtils.isBlank(node.getRefNodeId())) {
            addRequiredErr("refNodeId", "选择表单记录", errors);
        } else {
            // A null result, meaning no primary key variable is found for the referenced node's
            // form, is reported as a lapsed record reference.
            String variable = VariableHelper.getVarOfNodeFormPkId(node.getId(), node.getRefNodeId(), ncMetaData, ctx.getVariables(), ctx);
            if (null == variable) {
                addErr(ERROR, "关联的表单记录失效", "refNodeId", errors);
            }
        }
        // Trigger-process errors are checked whether or not the record reference is valid.
        genErrors_TriggerProcess(node, errors);
        //取赋值设置项
        List<UpdateSettingItem> setting = node.getSetting();
        // A null or empty list is a required error; otherwise genError2Settings checks each
        // setting.
        if (setting == null || setting.isEmpty()) {
            addRequiredErr("setting", "赋值设置", errors);
        } else {
            genError2Settings(setting, errors, node);
        }
    }

    /**
     * 获取赋值字段信息
     */
    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeUpdateBill node) {
        // Precondition: the setting must be an UpdateSettingItem, or the cast throws
        // ClassCastException.
        return AssignmentHelper.getAssignmentFieldInfoByUpdateBill((UpdateSettingItem) setting, ncMetaData);
    }


}
