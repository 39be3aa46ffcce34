// Stand-in for the host platform's API (kd.bos.*): a tree; the host keeps its nodes and state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
	private final List<TreeNode> nodes = new ArrayList<>();
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
	private final TreeState treeState = new TreeState();

	public void addTreeNodeClickListener(TreeNodeClickListener l) {
		clickListeners.add(l);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
		queryListeners.add(l);
	}

	public List<TreeNode> getNodes() {
		return nodes;
	}

	/** Adds the node under its parent when the tree holds it, else at the top. */
	public void addNode(TreeNode node) {
		deleteNode(node.getId());
		TreeNode parent = find(node.getParentid());
		if (parent != null) {
			parent.addChild(node);
		} else {
			nodes.add(node);
		}
		state.put("nodes", nodes.toString());
	}

	public void addNodes(List<TreeNode> list) {
		for (TreeNode n : list) {
			addNode(n);
		}
	}

	public void updateNode(TreeNode node) {
		addNode(node);
	}

	public void updateNodes(List<TreeNode> list) {
		addNodes(list);
	}

	public void deleteNode(String id) {
		nodes.removeIf(n -> n.getId() != null && n.getId().equals(id));
		for (TreeNode n : nodes) {
			n.deleteChildNode(id);
		}
		state.put("nodes", nodes.toString());
	}

	public void deleteNodes(List<String> ids) {
		for (String id : ids) {
			deleteNode(id);
		}
	}

	public void deleteAllNodes() {
		nodes.clear();
		state.put("nodes", "[]");
	}

	public void expand(String nodeId) {
		state.put("expanded", nodeId);
	}

	public void focusNode(TreeNode node) {
		state.put("focus", node.getId());
		treeState.focusNodeId = node.getId();
	}

	public void uncheckNode(String nodeId) {
		treeState.checkedNodeIds.remove(nodeId);
	}

	/** The node of the tree with the id, or null. */
	public TreeNode find(String nodeId) {
		for (TreeNode n : nodes) {
			TreeNode f = n.find(nodeId);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The user ticks these nodes (and no others): they are the checked and selected nodes. */
	public void check(List<String> ids) {
		treeState.checkedNodeIds.clear();
		treeState.selectedNodes.clear();
		for (String id : ids) {
			TreeNode n = find(id);
			if (n != null) {
				Map<String, Object> node = new java.util.HashMap<>();
				node.put("id", n.getId());
				node.put("parentid", n.getParentid());
				node.put("text", n.getText());
				treeState.checkedNodeIds.add(id);
				treeState.selectedNodes.add(node);
			}
		}
	}

	public TreeState getTreeState() {
		return treeState;
	}

	/** The user clicks a node: click listeners hear it. */
	public void clickNode(String parentId, String nodeId) {
		treeState.focusNodeId = nodeId;
		for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
			l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
		}
	}

	/** The user expands a node: query listeners give its children. */
	public void queryNode(String parentId, String nodeId) {
		for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
			l.queryTreeNodeChildren(new TreeNodeEvent(this, parentId, nodeId));
		}
	}

	/** The checked and selected nodes of a tree. */
	public static class TreeState {
		private final List<String> checkedNodeIds = new ArrayList<>();
		private final List<Map<String, Object>> selectedNodes = new ArrayList<>();
		private String focusNodeId;

		public List<String> getCheckedNodeIds() {
			return checkedNodeIds;
		}

		public List<Map<String, Object>> getSelectedNodes() {
			return selectedNodes;
		}

		public String getFocusNodeId() {
			return focusNodeId;
		}
	}
}
