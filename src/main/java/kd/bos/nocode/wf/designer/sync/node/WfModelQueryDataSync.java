/*
 * Validates and expands a workflow node that looks up data. The node's query mode picks the source
 * of the data: an open API, a reference field, or a chosen form. expendQueryDataSet turns the
 * node's output option into a multi-row set of child fields. It uses the API's form in API mode
 * and the node's target form in every other mode. genErrors appends required-field and
 * broken-reference errors to the shared errors array.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.OpenApiUtil;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 查找数据节点的同步处理
 */
public class WfModelQueryDataSync extends AbstractWfModelSyncWithOutParams<NoCodeWfNodeQueryData> {

    public WfModelQueryDataSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
        super(ctx, syncArgs, ncMetaData, oldNcMetaData);
    }

    @Override
    protected void expendQueryDataSet(NoCodeWfNodeQueryData node, Map<String, Object> option, String value) {
        // In API mode the form is resolved from the API id, and the API id is also passed on.
        // Every other mode, by-relation included, expands from getTargetFormId.
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            expendChildrenToMultiByApi(option, node.getApiId(), OpenApiUtil.getFormIdByApiId(node.getApiId()), value, false);
        } else {
            expendChildrenToMultiRefBill(option, node.getTargetFormId(), value, false);
        }
    }

    @Override
    protected void genErrors(NoCodeWfNodeQueryData node, JSONArray errors) {
        // Name is checked first and on its own, so a blank name is reported alongside any
        // mode-specific error.
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        if (node.getQueryModel() == WfConsts.QueryModeEnum.byapi) {
            if (StringUtils.isBlank(node.getApiId())) {
                addRequiredErr("apiId", "API", errors);
            }
        } else if (node.getQueryModel() == WfConsts.QueryModeEnum.byrela) {
            if (StringUtils.isBlank(node.getRefbillField())) {
                addRequiredErr("refbillField", "关联字段", errors);
            } else if (StringUtils.isBlank(VariableHelper.getFormIdFromRefbillVariable(node.getId(), node.getRefbillField(),
                    ctx.getVariables(), ncMetaData, ctx))) {
                // A non-blank reference field whose variable no longer resolves to a form id is an
                // ERROR, not a required-field error. The lookup uses the context's current
                // variables and the new metadata.
                addErr(ERROR, "关联字段引用失效", "refbillField", errors);
            }
        } else if (StringUtils.isBlank(node.getFormId())) {
            // Any mode other than byapi and byrela falls through to the form checks. Existence is
            // only checked when formId is non-blank, so each node gets at most one formId error.
            addRequiredErr("formId", "查找表单", errors);
        } else if (!NcEntityTypeUtil.isFormExist(node.getFormId())) {
            addErr(ERROR, "关联表单不存在", "formId", errors);
        }
    }
}
