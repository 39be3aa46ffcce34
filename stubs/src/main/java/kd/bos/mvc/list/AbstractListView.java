// Stand-in for the host platform's API (kd.bos.*): the base of list views.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {
	private boolean needRefreshTree;

	public void setNeedRefreshTree(boolean needRefreshTree) {
		this.needRefreshTree = needRefreshTree;
	}

	public boolean isNeedRefreshTree() {
		return needRefreshTree;
	}
}
