// Stand-in for the host platform's API (kd.bos.*): a list row was clicked.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final ListSelectedRow currentListSelectedRow;

	public ListRowClickEvent(Object source, ListSelectedRow row) {
		super(source);
		this.currentListSelectedRow = row;
	}

	public ListSelectedRow getCurrentListSelectedRow() {
		return currentListSelectedRow;
	}
}
