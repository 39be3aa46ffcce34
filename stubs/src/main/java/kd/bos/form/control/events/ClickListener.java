// Stand-in for the host platform's API (kd.bos.*): hears a button or label click.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject evt) {
	}
}
