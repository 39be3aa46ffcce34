// Stand-in for the host platform's API (kd.bos.*): an open list.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
	ListSelectedRowCollection getSelectedRows();

	ListSelectedRow getCurrentSelectedRowInfo();

	Object getFocusRowPkId();

	String getBillFormId();

	void refresh();
}
