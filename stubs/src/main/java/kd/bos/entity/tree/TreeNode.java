// Stand-in for the host platform's API (kd.bos.*): a tree node.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
	private static final long serialVersionUID = 1L;
	private String parentid;
	private String id;
	private String text;
	private boolean isOpened;
	private List<TreeNode> children;
	private Object data;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentid, String id, String text, boolean hasChildren) {
		this(parentid, id, text);
		if (hasChildren) {
			children = new ArrayList<>();
		}
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void addChildren(List<TreeNode> nodes) {
		for (TreeNode n : nodes) {
			addChild(n);
		}
	}

	/** Removes the node with the id from the children, at any depth. */
	public void deleteChildNode(String childId) {
		if (children != null) {
			children.removeIf(n -> childId.equals(n.getId()));
			for (TreeNode c : children) {
				c.deleteChildNode(childId);
			}
		}
	}

	/** This node or a descendant with the id, or null. */
	public TreeNode find(String nodeId) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children != null) {
			for (TreeNode c : children) {
				TreeNode f = c.find(nodeId);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return text + "(" + id + ")" + (children == null || children.isEmpty() ? "" : children.toString());
	}
}
