// Stand-in for the host platform's API (kd.bos.*): hears a toolbar item click.
package kd.bos.form.control.events;

public interface ItemClickListener {
	default void beforeItemClick(BeforeItemClickEvent evt) {
	}

	default void itemClick(ItemClickEvent evt) {
	}
}
