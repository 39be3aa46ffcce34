// Stand-in for the host platform's API (kd.bos.*): the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class EntryGrid extends AbstractGrid {
	private final List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		return items;
	}
}
