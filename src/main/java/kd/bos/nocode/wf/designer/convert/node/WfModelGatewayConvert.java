/*
 * Converts gateway nodes; they have no display conversion, and changes to them never require
 * publishing a new version.
 */
package kd.bos.nocode.wf.designer.convert.node;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

public class WfModelGatewayConvert extends AbstractWfModelNodeConvert<NoCodeWfNodeGateway> {
    public WfModelGatewayConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNodeGateway convertTo_CreateNode() {
        return new NoCodeWfNodeGateway();
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNodeGateway node, NoCodeWfNodeGateway disp) {
        // False means nothing is copied for display.
        return false;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNodeGateway node, NoCodeWfNodeGateway oldNode) {
        return false;
    }


}
