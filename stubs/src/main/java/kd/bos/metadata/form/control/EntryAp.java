// Stand-in for the host platform's API (kd.bos.*): the design-time description of an entry grid.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {
	private boolean showSelChexkbox;
	private final List<ControlAp<?>> items = new ArrayList<>();

	public void setShowSelChexkbox(boolean show) {
		this.showSelChexkbox = show;
	}

	public boolean isShowSelChexkbox() {
		return showSelChexkbox;
	}

	public List<ControlAp<?>> getItems() {
		return items;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> c = super.createControl();
		List<Map<String, Object>> columns = new ArrayList<>();
		for (ControlAp<?> item : items) {
			columns.add(item.createControl());
		}
		c.put("columns", columns);
		return c;
	}

	/** The runtime grid container with one editor per column. */
	public Object buildRuntimeControl() {
		Container container = new Container();
		container.setKey(getKey());
		for (ControlAp<?> item : items) {
			TextEdit edit = new TextEdit();
			edit.setKey(item.getKey());
			container.getItems().add(edit);
		}
		return container;
	}
}
