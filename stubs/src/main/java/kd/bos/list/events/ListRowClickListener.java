// Stand-in for the host platform's API (kd.bos.*): hears list row clicks.
package kd.bos.list.events;

public interface ListRowClickListener {
	default void listRowClick(ListRowClickEvent e) {
	}

	default void listRowDoubleClick(ListRowClickEvent e) {
	}
}
