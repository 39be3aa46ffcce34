/*
 * List plugin that declares click, row-click, tree-node-click, search-enter and tree-query
 * listener roles; the search and tree-children handlers shown here do nothing.
 */
package kd.sys.ricc.formplugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

public class ItemsSelectFormPlugin extends AbstractListPlugin 
    implements ClickListener,ListRowClickListener,TreeNodeClickListener,SearchEnterListener,TreeNodeQueryListener {


	@Override
	public void search(SearchEnterEvent evt) {
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
	}


	
}
