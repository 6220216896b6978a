/*
 * Converts end-event nodes, which have nothing to show on display and never require a new version
 * when they change.
 */
package kd.bos.nocode.wf.designer.convert.node;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 结束事件
 */
public class WfModelEndConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeEnd> {
    public WfModelEndConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeEnd convertTo_CreateNode() {
        return new NoCodeWfNodeEnd();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeEnd node, NoCodeWfNodeEnd disp) {
        // Returning false reports that no display data was produced.
        return false;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeEnd node, NoCodeWfNodeEnd oldNode) {
        return false;
    }


}
