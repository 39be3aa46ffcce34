// Stand-in for the host platform's API (kd.bos.*): a container of controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
	private final List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		return items;
	}

	@SuppressWarnings("unchecked")
	public void addControls(List<Map<String, Object>> controls) {
		List<Object> added = (List<Object>) state.computeIfAbsent("controls", k -> new ArrayList<>());
		added.addAll(controls);
	}
}
