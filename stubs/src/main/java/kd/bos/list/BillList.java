// Stand-in for the host platform's API (kd.bos.*): the grid of a list; it shows its list view's rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
	private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

	private ListView list() {
		return (ListView) view;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return list().getSelectedRows();
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return list().getCurrentSelectedRowInfo();
	}

	public Object getFocusRowPkId() {
		return list().getFocusRowPkId();
	}

	public void refresh() {
		list().refresh();
	}

	public void refreshData() {
		list().refresh();
	}

	public void clearSelection() {
		list().getSelectedRows().clear();
	}

	public void selectRows(int row) {
		if (row >= 0 && row < list().getRows().size()) {
			list().select(Collections.singletonList(String.valueOf(list().getRows().get(row).getPkValue())));
		}
	}

	public void setRowSort(String field, int order) {
		state.put("sort", field + (order == 1 ? " asc" : " desc"));
	}

	public void addListRowClickListener(ListRowClickListener l) {
		rowClickListeners.add(l);
	}

	public List<ListRowClickListener> getListRowClickListeners() {
		return rowClickListeners;
	}
}
