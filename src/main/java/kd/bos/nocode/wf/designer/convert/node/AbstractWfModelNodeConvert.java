/*
 * Base for node converters. After load, it builds a display copy of each node through the subclass
 * hooks. Before save, it asks the subclass whether the node changed enough to need a new published
 * version, and records that both in the shared designer context and on the metadata.
 */
package kd.bos.nocode.wf.designer.convert.node;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.wf.designer.convert.AbstractWfModelConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 节点转换基类：加载后生成展示副本，保存前判断是否需要发布新版本
 */
public abstract class AbstractWfModelNodeConvert<T extends NoCodeWfNode> extends AbstractWfModelConvert<T> {

    protected AbstractWfModelNodeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }

    /** 同类型的空节点，用作展示副本 */
    protected abstract T convertTo_CreateNode();

    /** 把节点转换为展示副本（标识转名称），返回是否生成了副本 */
    protected abstract boolean convertTo_disp(T node, T disp);

    /** 节点相对旧节点是否需要发布新版本；oldNode 为空表示新节点 */
    protected abstract boolean isNeedPublishNewVersion(T node, T oldNode);

    @Override
    public void onAfterLoad(T node) {
        T disp = convertTo_CreateNode();
        // The copy is attached only when the subclass reports that it produced one; otherwise
        // setDisp is not called and the node's display copy is left untouched.
        if (convertTo_disp(node, disp)) {
            node.setDisp(disp);
        }
    }

    @Override
    public void onBeforeSave(T node, T oldNode) {
        if (isNeedPublishNewVersion(node, oldNode)) {
            // Both the node id in the context set and the metadata-wide flag are set, so a single
            // changed node marks the whole workflow for a new version.
            ctx.getNeedPublishNewVersionNodeIds().add(node.getId());
            ncMetaData.setNeedPublishNewVersion(true);
        }
    }
}
