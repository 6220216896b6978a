/*
 * Sync for gateway nodes. No variables are produced, and the only check is for a required name.
 */
package kd.bos.nocode.wf.designer.sync.node;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

/**
 * 网关节点的同步处理：没有变量；汇聚节点（空节点）不校验
 */
public class WfModelGatewaySync extends AbstractWfModelSync<NoCodeWfNodeGateway> {

    public WfModelGatewaySync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
        super(ctx, syncArgs, ncMetaData);
    }

    @Override
    protected boolean hasVar(NoCodeWfNodeGateway node) {
        return false;
    }

    @Override
    protected void genVars(NoCodeWfNodeGateway node, JSONArray fieldVars) {
    }

    @Override
    protected void genErrors(NoCodeWfNodeGateway node, JSONArray errors) {
        // isNullNode is tested first, so a blank name on a null node raises nothing, while a blank
        // name on any other gateway adds the name error. The name is not checked in any other way.
        if (!node.isNullNode() && StringUtils.isBlank(node.getName())) {
            addRequiredErr("name", "名称", errors);
        }
    }
}
