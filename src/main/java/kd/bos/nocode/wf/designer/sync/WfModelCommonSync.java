/*
 * Syncs nodes that have no variables and no checks. Because hasVar is false, buildVariable skips
 * these nodes on init and stores an empty list outside init. buildError likewise stores an empty
 * error list only outside init.
 */
package kd.bos.nocode.wf.designer.sync;

import com.alibaba.fastjson.JSONArray;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 普通节点模型同步类
 */
public class WfModelCommonSync extends AbstractWfModelSync<NoCodeWfGraphCell> {

    public WfModelCommonSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    /**
     * Returning false means genVars and postSetVars are never reached for these nodes.
     */
    @Override
    protected boolean hasVar(NoCodeWfGraphCell node) {
        return false;
    }

    @Override
    protected void genVars(NoCodeWfGraphCell node, JSONArray fieldVars) {
    }

    /**
     * 校验
     *
     * @param node
     */
    @Override
    protected void genErrors(NoCodeWfGraphCell node, JSONArray errors) {

    }

}
