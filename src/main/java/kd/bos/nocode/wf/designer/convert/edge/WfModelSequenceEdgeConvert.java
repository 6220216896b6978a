/*
 * Converter for sequence-flow edges in the workflow designer; it adds nothing to the base
 * converter, so edges pass through load and save with only the inherited handling.
 */
package kd.bos.nocode.wf.designer.convert.edge;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.wf.designer.convert.AbstractWfModelConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;

/**
 * 顺序流转换：连线没有需要转换的内容
 */
public class WfModelSequenceEdgeConvert extends AbstractWfModelConvert<NoCodeWfEdge> {
    public WfModelSequenceEdgeConvert(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
        super(ctx, ncMetaData);
    }
}
