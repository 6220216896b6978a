/*
 * Sync for end nodes. Each hook is a fixed no-op: hasVar returns false, and genVars and genErrors
 * do nothing. An end node therefore contributes no variables and raises no errors, whatever its
 * name or other settings.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

/**
 * 结束节点的同步处理：没有变量，也没有需要校验的设置
 */
public class WfModelEndSync extends AbstractWfModelSync<NoCodeWfNodeEnd> {

    public WfModelEndSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeEnd node) {
        return false;
    }

    @Override
    protected void genVars(NoCodeWfNodeEnd node, JSONArray fieldVars) {
    }

    @Override
    protected void genErrors(NoCodeWfNodeEnd node, JSONArray errors) {
    }
}
