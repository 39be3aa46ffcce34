// Stand-in for the host platform's API (kd.bos.*): asked for a tree node's children.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
	void queryTreeNodeChildren(TreeNodeEvent e);
}
