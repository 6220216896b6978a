/*
 * Walks a no-code workflow graph from its start node as one flat sequence of nodes and edges. The
 * outer iterator follows the first outgoing edge of each node until an end node or a node without
 * outgoing edges. Any gateway that is not a null node hands control to a nested iterator, which
 * walks each outgoing branch in turn and stops at the gateway's closing null node. The enclosing
 * iterator then emits that null node and goes on past it. While walking, the branch iterators
 * record in the shared WfDesignerCtx which gateway and branch edge each node falls under.
 */
package kd.bos.nocode.wf.designer.helper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfEdge;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfGraphCell;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfMetaData;
import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeEnd;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeGateway;
import kd.bos.nocode.ext.metadata.wf.nodes.NoCodeWfNodeStart;

public class WfModelIteratorHelper {
	private WfModelIteratorHelper() {
        throw new IllegalStateException("WfModelIteratorHelper class");
    }
	
	public static Iterator<NoCodeWfGraphCell> getIterator(NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
		return new NoCodeWfGraphCellIterator(ncMetaData, ctx);
	}
	
	/**
	 * Returns null for every cell except a gateway that is not a null node, so only such gateways
	 * expand into their branches.
	 */
	private static Iterator<NoCodeWfGraphCell> getNodeIterator(NoCodeWfGraphCell node, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
		if(node instanceof NoCodeWfNodeGateway) {
			if(!((NoCodeWfNodeGateway)node).isNullNode()) {
				return new GatewayNodeIterator(node, ncMetaData, ctx);
			}
		}
		// 别的node不添加node内部的笛卡尔积
		return null;
	}

	
	static class NoCodeWfGraphCellIterator implements Iterator<NoCodeWfGraphCell> {
		private NoCodeWfMetaData ncMetaData;
		private NoCodeWfGraphCell nextCell;
		private Iterator<NoCodeWfGraphCell> nodeIterator;
		private WfDesignerCtx ctx;
		
		public NoCodeWfGraphCellIterator(NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
			this.ctx = ctx;
			// The gateway membership map is cleared here, so each full traversal rebuilds it from
			// scratch.
			ctx.getBelongToGatewayNode().clear();
			this.ncMetaData = ncMetaData;
			Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n->(n instanceof NoCodeWfNodeStart)).findFirst();
			if(!first.isPresent()) {
				throw new KDBizException("invalid NoCodeWfMetaData");
			}
			nextCell=first.get();
		}
		
		@Override
		public boolean hasNext() {
			if(nodeIterator != null) {
				if(nodeIterator.hasNext()) {
					return true;
				}else {
					nodeIterator=null;
				}
			}
			return null != nextCell;
		}

		@Override
		public NoCodeWfGraphCell next() {
			NoCodeWfGraphCell ret = nextCell;
			if(ret == null) {
				throw new NoSuchElementException();
			}
			// The following cell is looked up eagerly, so a malformed graph throws here while the
			// current cell is still being returned.
			nextCell = findNextCell();
			return ret;
		}
		
		private NoCodeWfGraphCell findNextCell() {
			if(nextCell == null) {
				return null;
			}
			if(nodeIterator == null) {
				NoCodeWfGraphCell following = null;
				if(nextCell instanceof NoCodeWfNodeEnd) {
					// 都找不到，说明结束了
					return null;
				}
				if(nextCell instanceof NoCodeWfNode) {
					NoCodeWfNode currentNode=(NoCodeWfNode)nextCell;
					nodeIterator = WfModelIteratorHelper.getNodeIterator(currentNode, ncMetaData, ctx);
					if(nodeIterator != null) {
						// The gateway's first branch edge comes next; later cells come from the
						// nested iterator until hasNext finds it exhausted.
						return nodeIterator.next();
					}
					// Only the first matching outgoing edge is followed; ids match ignoring case.
					Optional<NoCodeWfEdge> first = ncMetaData.getEdges().stream().filter(e->e.getSource().equalsIgnoreCase(currentNode.getId())).findFirst();
					if(!first.isPresent()) {
						return null;
					}
					following = first.get();
				}else {
					NoCodeWfEdge edgeCell = (NoCodeWfEdge)nextCell;
					Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n->n.getId().equalsIgnoreCase(edgeCell.getTarget())).findFirst();
					if(!first.isPresent()) {
						throw new KDBizException("invalid NoCodeWfMetaData");
					}
					following = first.get();
				}
				return following;
			}else {
				// When the nested iterator runs out, its next returns its closing null node
				// without advancing, so that null node becomes this iterator's next cell.
				return nodeIterator.next();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Can't remove keys from KeyStore");
		}
	}
	
	
	static class GatewayNodeIterator implements Iterator<NoCodeWfGraphCell> {
		private NoCodeWfMetaData ncMetaData;
		private NoCodeWfGraphCell node;
		private NoCodeWfGraphCell nextCell;
		private Iterator<NoCodeWfGraphCell> nodeIterator;
		/**
		 * Outgoing edges in insertion order; each branch edge is removed once started, so the map
		 * holds only branches still to walk.
		 */
		private Map<String, NoCodeWfEdge> edgeIds = new LinkedHashMap(64);
		private WfDesignerCtx ctx;
		private String currentSwitch;

		public GatewayNodeIterator(NoCodeWfGraphCell node, NoCodeWfMetaData ncMetaData, WfDesignerCtx ctx) {
			this.ctx = ctx;
			this.ncMetaData=ncMetaData;
			this.node=node;
			List<NoCodeWfEdge> edges = ncMetaData.getEdges().stream().filter(e->e.getSource().equalsIgnoreCase(node.getId())).collect(Collectors.toList());
			for(NoCodeWfEdge edge : edges) {
				edgeIds.put(edge.getId(), edge);
			}
			nextCell = nextSwitch();
		}
		
		/**
		 * With edges e1 and e2, the first call returns e1 and sets currentSwitch to e1, the second
		 * returns e2, and the third returns null and clears currentSwitch.
		 */
		private NoCodeWfEdge nextSwitch() {
			if(edgeIds.size()>0) {
				Map.Entry<String, NoCodeWfEdge> next = edgeIds.entrySet().iterator().next();
				String edgeId = next.getKey();
				this.currentSwitch = edgeId;
				NoCodeWfEdge edge = next.getValue();
				edgeIds.remove(edgeId);
				return edge;
			}
			this.currentSwitch = null;
			return null;
		}
		
		@Override
		public boolean hasNext() {
			if(nodeIterator != null) {
				if(nodeIterator.hasNext()) {
					return true;
				}else {
					nodeIterator=null;
				}
			}
			// Reaching this gateway's own null node means all branches are done, even though
			// nextCell is not null.
			if(isNullNode(nextCell)) {
				return false;
			}
			return null != nextCell;
		}

		@Override
		public NoCodeWfGraphCell next() {
			NoCodeWfGraphCell ret = nextCell;
			if(ret == null) {
				throw new KDBizException("流程数据异常");
			}
			// The closing null node is handed out repeatedly without advancing; the enclosing
			// iterator relies on this to pick it up.
			if(isNullNode(ret)) {
				return ret;
			}
			if(ret instanceof NoCodeWfNode) {
				// Edges are not recorded; each node returned is stored with this gateway's id and
				// the branch edge now being walked.
				ctx.addBelongToGatewayNode(ret.getId(), node.getId(), currentSwitch);
			}
			nextCell = findNextCell();
			return ret;
		}
		
		private NoCodeWfGraphCell findNextCell() {
			if(nextCell == null) {
				return null;
			}
			if(nodeIterator == null) {
				NoCodeWfGraphCell following = null;
				if(nextCell instanceof NoCodeWfNode) {
					NoCodeWfNode currentNode=(NoCodeWfNode)nextCell;
					nodeIterator = WfModelIteratorHelper.getNodeIterator(currentNode, ncMetaData, ctx);
					if(nodeIterator != null) {
						return nodeIterator.next();
					}
					if(isNullNode(currentNode)) {
						return nextCell;
					}
					Optional<NoCodeWfEdge> first = ncMetaData.getEdges().stream().filter(e->e.getSource().equalsIgnoreCase(currentNode.getId())).findFirst();
					if(!first.isPresent()) {
						return null;
					}
					following = first.get();
				}else {
					NoCodeWfEdge edgeCell = (NoCodeWfEdge)nextCell;
					Optional<NoCodeWfNode> first = ncMetaData.getNodes().stream().filter(n->n.getId().equalsIgnoreCase(edgeCell.getTarget())).findFirst();
					if(!first.isPresent()) {
						throw new KDBizException("invalid NoCodeWfMetaData");
					}
					following = first.get();
					// A branch ends at the null node whose parent is this gateway; the walk then
					// jumps to the next branch edge, or parks on the null node when none remain.
					if(isNullNode(following)) {
						NoCodeWfGraphCell nSwitch = nextSwitch();
						if(nSwitch == null) {
							nextCell =following;
						}else {
							nextCell =nSwitch;
						}
						return nextCell;
					}
				}
				return following;
			}else {
				return nodeIterator.next();
			}
		}
		
		/**
		 * Only the null node belonging to this gateway counts; null nodes of nested gateways are
		 * walked as ordinary cells.
		 */
		private boolean isNullNode(NoCodeWfGraphCell cell) {
			return cell instanceof NoCodeWfNodeGateway
					&& ((NoCodeWfNodeGateway)cell).isNullNode()
					&& node.getId().equalsIgnoreCase(cell.getParentId());
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Can't remove keys from KeyStore");
		}
	}
}
