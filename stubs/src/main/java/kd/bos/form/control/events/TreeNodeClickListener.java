// Stand-in for the host platform's API (kd.bos.*): hears tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent e) {
	}
}
