/*
 * Sync for condition-branch nodes. No variables are produced. Validation requires a name and
 * checks the filter items in order, stopping at the first invalid one, so at most one filter error
 * is added. A filter is invalid when its field or compare type is blank, when a variable it
 * references cannot be found, or when its compare type needs a value and the value is blank or an
 * empty JSON array.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import java.util.regex.Matcher;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.constant.WfConsts;
import kd.bos.nocode.ext.constant.CompareTypeEnum;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.info.FilterItem;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.VariableHelper;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

/**
 * 条件分支节点的同步处理：没有变量；校验条件（空条件合法）
 */
public class WfModelJudgeSync extends AbstractWfModelSync<NoCodeWfNodeJudge> {

    public WfModelJudgeSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeJudge node) {
        return false;
    }

    @Override
    protected void genVars(NoCodeWfNodeJudge node, JSONArray fieldVars) {
    }

    @Override
    protected void genErrors(NoCodeWfNodeJudge node, JSONArray errors) {
        if (StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
        // When the filter list is null, only the name check applies.
        if (node.getFilter() == null) {
            return;
        }
        for (FilterItem filter : node.getFilter()) {
            String error = checkFilter(node, filter);
            if (error != null) {
                // All filter errors share the filter key, and returning here keeps a single
                // message even when later filters are also invalid.
                addErr("error", error, "filter", errors);
                return;
            }
        }
    }

    private String checkFilter(NoCodeWfNodeJudge node, FilterItem filter) {
        if (StringUtils.isBlank(filter.getFieldName()) || StringUtils.isBlank(filter.getCompareType())) {
            return "筛选条件不完整";
        }
        // Each variable reference that WfConsts.varPattern finds in the field name is looked up
        // among the context's variables for this node, and the first one that fails makes the
        // filter invalid.
        Matcher m = WfConsts.varPattern.matcher(filter.getFieldName());
        while (m.find()) {
            if (VariableHelper.findVariable(node.getId(), m.group(), ctx.getVariables(), ncMetaData, ctx) == null) {
                return "字段引用失效";
            }
        }
        // Empty, not empty, current user and not current user compare without a value, so only
        // these four skip the value check.
        boolean noValueNeeded = CompareTypeEnum.EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_EMPTY.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.CUR_USER.getId().equalsIgnoreCase(filter.getCompareType())
                || CompareTypeEnum.NOT_CUR_USER.getId().equalsIgnoreCase(filter.getCompareType());
        // For every other compare type, the literal [] is treated the same as a blank value.
        if (!noValueNeeded && (StringUtils.isBlank(filter.getValue()) || "[]".equals(filter.getValue()))) {
            return "筛选条件不完整";
        }
        return null;
    }
}
