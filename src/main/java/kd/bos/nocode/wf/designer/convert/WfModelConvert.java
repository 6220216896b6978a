/*
 * Drives the per-cell converters over a workflow graph for three designer stages: fixing output
 * parameters, after loading, and before saving. Each stage walks the cells from
 * WfModelIteratorHelper and asks getConvert for a fresh converter chosen by the cell's runtime
 * type. The save stage also hands each converter the old cell with the same id. It then updates
 * the metadata's need-publish-new-version flag and drops entries in the context's error and
 * variable maps whose keys are not ids of current nodes.
 */
package kd.bos.nocode.wf.designer.convert;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeApiInvoke;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeAudit;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeCalculate;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeJudge;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNewBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeNotify;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeQueryData;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUpdateBill;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeUserInput;
import kd.bos.nocode.wf.designer.convert.edge.WfModelSequenceEdgeConvert;
import kd.bos.nocode.wf.designer.convert.node.NoCodeWfNodeApiInvokeConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelAuditConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelCalculateConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelCommonConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelEndConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelGatewayConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelJudgeConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelNewBillConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelNotifyConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelQueryDataConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelStartConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelUpdateBillConvert;
import kd.bos.nocode.wf.designer.convert.node.WfModelUserInputConvert;
import kd.bos.nocode.wf.designer.helper.WfDesignerCtx;
import kd.bos.nocode.wf.designer.helper.WfModelIteratorHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WfModelConvert {
	/**
	 * Converters get only the current cell here; a null cell from the iterator makes getConvert
	 * throw.
	 */
	public static void fixupOutParams(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(ncMetaData, ctx);
		while (iterator.hasNext()) {
			NoCodeWfGraphCell next = iterator.next();
			IWfModelConvert convert = getConvert(ctx, next, ncMetaData);
			convert.onFixupOutParams(next);
		}
	}

	/**
	 * Same walk as fixupOutParams, calling the after-load hook instead.
	 */
	public static void onAfterLoad(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(ncMetaData, ctx);
		while (iterator.hasNext()) {
			NoCodeWfGraphCell next = iterator.next();
			IWfModelConvert convert = getConvert(ctx, next, ncMetaData);
			convert.onAfterLoad(next);
		}
	}

	/**
	 * The steps run in this order, so the converters run first and the flag check and pruning see
	 * the metadata as the converters leave it.
	 */
	public static void onBeforeSave(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
		Iterator<NoCodeWfGraphCell> iterator = WfModelIteratorHelper.getIterator(ncMetaData, ctx);
		while (iterator.hasNext()) {
			NoCodeWfGraphCell node = iterator.next();
			IWfModelConvert convert = getConvert(ctx, node, ncMetaData);
			if (oldNcMetaData != null) {
				// For each new cell the old graph is walked again from the start, matching ids
				// case-insensitively. The first match wins, and oldNode stays null when the id is
				// new.
				Iterator<NoCodeWfGraphCell> iteratorOld = WfModelIteratorHelper.getIterator(oldNcMetaData, ctx);
				NoCodeWfGraphCell oldNode = null;
				while (iteratorOld.hasNext()) {
					NoCodeWfGraphCell oldNext = iteratorOld.next();
					if (node.getId().equalsIgnoreCase(oldNext.getId())) {
						oldNode = oldNext;
						break;
					}
				}
				convert.onBeforeSave(node, oldNode);
			} else {
				convert.onBeforeSave(node, null);
			}
		}

		setNeedPublishNewVersionIfNecessary(ncMetaData, oldNcMetaData);

		removeUnUserNodeError(ctx, ncMetaData);

		removeUnUserNodeVariables(ctx, ncMetaData);
	}

	/**
	 * Decides the flag in priority order, and it is only ever forced to false when neither graph
	 * has business nodes. With no old metadata, oldProcessName is empty, so any non-empty name
	 * sets the flag. Example: old and new are both named Leave; old has start and end, new adds an
	 * audit node. The counts are 1 and 0 and the names match, so the flag becomes true if it was
	 * already set or if isDiff finds the new audit id.
	 */
	private static void setNeedPublishNewVersionIfNecessary(@NotNull NoCodeWfMetaData ncMetaData,
			@Nullable NoCodeWfMetaData oldNcMetaData) {
		Optional<NoCodeWfMetaData> oldNcMetaDataOp = Optional.ofNullable(oldNcMetaData);
		String oldProcessName = oldNcMetaDataOp.map(NoCodeWfMetaData::getName).orElse("");
		boolean isNeedPublishNewVersion = ncMetaData.isNeedPublishNewVersion();

		if (onlyExistStartNodeAndEndNode(ncMetaData, oldNcMetaData)) {
			isNeedPublishNewVersion = false;
		} else if (!ncMetaData.getName().equalsIgnoreCase(oldProcessName)) {
			isNeedPublishNewVersion = true;
		} else if (!isNeedPublishNewVersion && isDiff(ncMetaData, oldNcMetaData))
			isNeedPublishNewVersion = true;

		ncMetaData.setNeedPublishNewVersion(isNeedPublishNewVersion);
	}

	/**
	 * True only when neither graph has a node other than start or end, and a missing old graph
	 * counts as zero such nodes. Example: new start and end with old null gives 0 and 0, so true.
	 */
	private static boolean onlyExistStartNodeAndEndNode(@NotNull NoCodeWfMetaData ncMetaData,
			@Nullable NoCodeWfMetaData oldNcMetaData) {
		long businessNodeCount = ncMetaData.getNodes().stream().filter(WfModelConvert::isNotStartNodeAndEndNode)
				.count();
		long oldBusinessNodeCount = Optional.ofNullable(oldNcMetaData).map(NoCodeWfMetaData::getNodes)
				.map(Collection::stream).map(nodes -> nodes.filter(WfModelConvert::isNotStartNodeAndEndNode).count())
				.orElse(0L);

		return (businessNodeCount == oldBusinessNodeCount && businessNodeCount == 0L);
	}

	private static boolean isNotStartNodeAndEndNode(NoCodeWfNode node) {
		return (!(node instanceof NoCodeWfNodeStart) && !(node instanceof NoCodeWfNodeEnd));
	}

	/**
	 * Returns true at once when the flag is already set, and true when either graph is missing.
	 * Otherwise it compares only the sets of node ids, case-sensitively, so edits inside a node
	 * that keep every id are no difference. Example: new {a, b} and old {a, c} give the symmetric
	 * difference {b, c}, so true.
	 */
	private static boolean isDiff(NoCodeWfMetaData ncMetaData, NoCodeWfMetaData oldNcMetaData) {
		if (ncMetaData.isNeedPublishNewVersion()) {
			return true;
		}
		if (ncMetaData != null && oldNcMetaData != null) {
			Set<String> newCells = new HashSet<>();
			newCells.addAll((Collection<? extends String>) ncMetaData.getNodes().stream()
					.map(NoCodeWfGraphCell::getId).collect(Collectors.toList()));

			Set<String> oldCells = new HashSet<>();
			oldCells.addAll((Collection<? extends String>) oldNcMetaData.getNodes().stream()
					.map(NoCodeWfGraphCell::getId).collect(Collectors.toList()));

			Sets.SetView<String> difference = Sets.symmetricDifference(newCells, oldCells);
			return !difference.isEmpty();
		}

		return true;
	}

	/**
	 * Works on a copy of the error keys minus the current node ids, using exact-case matching, and
	 * removes each leftover key from the context map. Errors kept under current node ids stay; the
	 * map itself is not iterated while it is changed.
	 */
	private static void removeUnUserNodeError(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		Set<String> errorNodeIds = new HashSet<>();
		errorNodeIds.addAll(ctx.getErrors().keySet());
		errorNodeIds.removeAll((Collection<?>) ncMetaData.getNodes().stream().map(node -> node.getId())
				.collect(Collectors.toList()));

		while (!errorNodeIds.isEmpty()) {
			String theId = errorNodeIds.iterator().next();
			ctx.getErrors().remove(theId);
			errorNodeIds.remove(theId);
		}
	}

	/**
	 * Same pruning as removeUnUserNodeError, applied to the context's variable map.
	 */
	private static void removeUnUserNodeVariables(WfDesignerCtx ctx, NoCodeWfMetaData ncMetaData) {
		Set<String> varNodeIds = new HashSet<>();
		varNodeIds.addAll(ctx.getVariables().keySet());
		varNodeIds.removeAll((Collection<?>) ncMetaData.getNodes().stream().map(node -> node.getId())
				.collect(Collectors.toList()));

		while (!varNodeIds.isEmpty()) {
			String theId = varNodeIds.iterator().next();
			ctx.getVariables().remove(theId);
			varNodeIds.remove(theId);
		}
	}

	/**
	 * Returns a new converter on each call. The instanceof checks run in order and the first match
	 * wins, so if one cell type extends another, the earlier check decides. Any non-null cell
	 * matching none of them gets WfModelCommonConvert.
	 */
	private static IWfModelConvert getConvert(WfDesignerCtx ctx, NoCodeWfGraphCell node, NoCodeWfMetaData ncMetaData) {
		if (node == null) {
			throw new KDBizException("no convert");
		}

		if (node instanceof NoCodeWfNodeStart) {
			return new WfModelStartConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfEdge) {
			return new WfModelSequenceEdgeConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeNotify) {
			return new WfModelNotifyConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeEnd) {
			return new WfModelEndConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeAudit) {
			return new WfModelAuditConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeCalculate) {
			return new WfModelCalculateConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeUpdateBill) {
			return new WfModelUpdateBillConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeNewBill) {
			return new WfModelNewBillConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeQueryData) {
			return new WfModelQueryDataConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeGateway) {
			return new WfModelGatewayConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeJudge) {
			return new WfModelJudgeConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeUserInput) {
			return new WfModelUserInputConvert(ctx, ncMetaData);
		}
		if (node instanceof NoCodeWfNodeApiInvoke) {
			return new NoCodeWfNodeApiInvokeConvert(ctx, ncMetaData);
		}

		return new WfModelCommonConvert(ctx, ncMetaData);
	}
}
