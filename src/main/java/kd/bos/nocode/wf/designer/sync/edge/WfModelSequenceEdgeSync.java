/*
 * Synchronizes sequence edges through the shared workflow sync base, contributing nothing of its
 * own: hasVar reports false and both generator hooks are empty.
 */
package kd.bos.nocode.wf.designer.sync.edge;

import com.alibaba.fastjson.JSONArray;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.edges.NoCodeWfSequenceEdge;
import kd.bos.nocode.ext.wf.control.events.WfDesignerMetaSyncEvent;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.sync.AbstractWfModelSync;

/**
 * 顺序流同步器
 *
 */
public class WfModelSequenceEdgeSync extends AbstractWfModelSync<NoCodeWfSequenceEdge> {
	public WfModelSequenceEdgeSync(WfDesignerCtx ctx, WfDesignerMetaSyncEvent syncArgs, NoCodeWfMetaData ncMetaData) {
		super(ctx, syncArgs, ncMetaData);
	}

	@Override
	protected boolean hasVar(NoCodeWfSequenceEdge node) {
		return false;
	}

	@Override
	protected void genVars(NoCodeWfSequenceEdge node, JSONArray fieldVars) {

	}

	/**
	 * Left empty, so an edge never appends entries to the errors array.
	 */
	@Override
	protected void genErrors(NoCodeWfSequenceEdge node, JSONArray errors) {

	}
}
