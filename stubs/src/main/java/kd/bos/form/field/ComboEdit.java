// Stand-in for the host platform's API (kd.bos.*): a combo field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> items = new ArrayList<>();

	public void setComboItems(List<ComboItem> items) {
		this.items = new ArrayList<>(items);
		state.put("items", this.items.toString());
	}

	public List<ComboItem> getComboItems() {
		return items;
	}

	public void selectedStore(ComboItem item) {
		state.put("selected", item.getValue());
	}

	public void setVisible(String value, boolean visible) {
		state.put("visible." + value, visible);
	}
}
