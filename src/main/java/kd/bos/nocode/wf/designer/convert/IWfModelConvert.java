/*
 * Per-cell converter hooks; each default does nothing, so implementations override only the stages
 * they need.
 */
package kd.bos.nocode.wf.designer.convert;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;

public interface IWfModelConvert<T extends NoCodeWfGraphCell> {
	public default void onFixupOutParams(T node) {
	}

	public default void onAfterLoad(T node) {
	}

	public default void onBeforeSave(T node, T oldNode) {
	}
}
