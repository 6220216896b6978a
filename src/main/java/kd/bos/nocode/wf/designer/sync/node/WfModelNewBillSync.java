/*
 * Sync for new-bill nodes. Output variables follow the base class, with the query data set
 * expanded as a multi-select reference to the node's own form. Validation checks the name, the
 * target form (set and existing), the inherited trigger-process checks, a loop basis in multi
 * mode, and the assignment settings, whose field info comes from AssignmentHelper for the node and
 * setting.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.NewSettingItem;
import kd.bos.nocode.ext.metadata.wf.info.SettingItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.automicro.AssignmentInfo;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.wf.designer.helper.AssignmentHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 新增单据节点的同步处理
 */
public class WfModelNewBillSync extends AbstractWfModelSyncWithOutParams<NoCodeWfNodeNewBill> {

    public WfModelNewBillSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void expendQueryDataSet(NoCodeWfNodeNewBill node, Map<String, Object> option, String value) {
        // The node's formId is the entity used, and the value is passed unchanged, without
        // appendId, unlike the reference-bill expansions in the base class.
        expendChildrenToMultiRefBill(option, node.getFormId(), value, false);
    }

    @Override
    protected void genErrors(NoCodeWfNodeNewBill node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        // Existence is checked only when a form id is given, so a missing id yields only the
        // required error.
        if (StringUtils.isBlank(node.getFormId())) {
            addRequiredErr("formId", "新增表单", errors);
        } else if (!NcEntityTypeUtil.isFormExist(node.getFormId())) {
            addErr(ERROR, "关联表单不存在", "formId", errors);
        }
        genErrors_TriggerProcess(node, errors);
        // newMode is compared by identity with the multi constant; in any other mode the loop
        // basis is not required.
        if (node.getNewMode() == WfConsts.NewModeEnum.multi && StringUtils.isBlank(node.getLoopby())) {
            addRequiredErr("loopby", "新增依据", errors);
        }
        List<NewSettingItem> setting = node.getSetting();
        // A null list and an empty list give the same required error; the per-setting checks run
        // only for a non-empty list.
        if (setting == null || setting.isEmpty()) {
            addRequiredErr("setting", "赋值设置", errors);
        } else {
            genError2Settings(setting, errors, node);
        }
    }

    @Override
    protected <S extends SettingItem> AssignmentInfo getAssignmentFieldInfo(S setting, NoCodeWfNodeNewBill node) {
        return AssignmentHelper.getAssignmentFieldInfoByNewBill(node, (NewSettingItem) setting);
    }
}
