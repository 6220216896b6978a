/*
 * Sync for calculate nodes. Variables come from the inherited macro handling, but only
 * single-select reference bills are expanded into child fields. Validation requires a name and a
 * non-empty setting list. Each setting then goes through the inherited genError2Settings, where
 * settings that do not update the model need only a custom variable name, and only model-updating
 * settings resolve an assignment field.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.CalcSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.WfUtils;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.workflow.api.model.MacroItem;

/**
 * 计算节点的同步处理：变量为更新的字段和自定义变量
 */
public class WfModelCalculateSync extends AbstractWfModelSyncWithOutParams<NoCodeWfNodeCalculate> {

    public WfModelCalculateSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    /** 计算节点只展开单选单据的子字段 */
    @Override
    protected void expendChildren(NoCodeWfNodeCalculate node, MacroItem item, Map<String, Object> option, String value) {
        // Multi-select reference bills and the query data set get no child fields here, unlike in
        // the base class.
        if (NcEntityTypeUtil.isRefBill(item.getDataType()) && !NcEntityTypeUtil.isMultiRefBill(item.getDataType(), option)) {
            expendChildrenToSimpleRefBill(option, (String) option.get("billEntityId"), WfUtils.appendId(value), false);
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeCalculate node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        List<CalcSettingItem> setting = node.getSetting();
        // A null list and an empty list give the same required error, and the per-setting checks
        // are then skipped.
        if (setting == null || setting.isEmpty()) {
            addRequiredErr("setting", "计算设置", errors);
        } else {
            genError2Settings(setting, errors, node);
        }
    }

    /** 自定义变量没有赋值对象，只需要变量名称 */
    @Override
    protected <S extends SettingItem> boolean genAssignmentErrors(S setting, JSONArray errors, NoCodeWfNodeCalculate node) {
        // A setting that does not update the model is a custom variable: a blank name adds one
        // error and returns true, and a named one returns false without calling the base checks.
        if (!((CalcSettingItem) setting).isUpdateModel()) {
            if (StringUtils.isBlank(((CalcSettingItem) setting).getCustomVarName())) {
                addRequiredErr("customVarName", "变量名称", errors);
                return true;
            }
            return false;
        }
        // Model-updating settings get the base class's assignment checks.
        return super.genAssignmentErrors(setting, errors, node);
    }

    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeCalculate node) {
        CalcSettingItem item = (CalcSettingItem) setting;
        // Custom-variable settings return null, since they do not update a model field.
        return item.isUpdateModel() ? AssignmentHelper.getAssignmentFieldInfoByCalc(item, ncMetaData) : null;
    }
}
