// Stand-in for the host platform's API (kd.bos.*): the base of tree list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.mvc.list.ListView;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
	public ITreeModel getTreeModel() {
		return ((ListView) getView()).getTreeModel();
	}
}
