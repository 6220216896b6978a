/*
 * Fallback converter for generic nodes: creating a node always throws a business exception,
 * display conversion reports false, and no change ever calls for publishing a new version.
 */
package kd.bos.nocode.wf.designer.convert.node;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 空方案
 */
public class WfModelCommonConvert extends AbstractWfModelNodeConvert<NoCodeWfNode> {
    public WfModelCommonConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    @Override
    protected NoCodeWfNode convertTo_CreateNode() {
        // Any call path that reaches node creation for this converter fails here.
        throw new KDBizException("未实现");
    }

    @Override
    protected boolean convertTo_disp(NoCodeWfNode node, NoCodeWfNode disp) {
        return false;
    }

    @Override
    protected boolean isNeedPublishNewVersion(NoCodeWfNode node, NoCodeWfNode oldNode) {
        return false;
    }


}
