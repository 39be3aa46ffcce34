// Stand-in for the host platform's API (kd.bos.*): a control on a form; the host keeps its state
// (visible, enabled, text, properties) for the console to show.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
	protected String key;
	protected IFormView view;
	protected final List<ClickListener> clickListeners = new ArrayList<>();
	protected final Map<String, Object> state = new LinkedHashMap<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	/** The user clicks this control: its click listeners hear it. */
	public void click() {
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(new EventObject(this));
		}
	}

	/** What this control shows (for the console's show command). */
	public Map<String, Object> getState() {
		return state;
	}

	public void setVisible(boolean visible) {
		state.put("visible", visible);
	}

	public void setEnable(boolean enable) {
		state.put("enable", enable);
	}

	@Override
	public String toString() {
		return key + (state.isEmpty() ? "" : " " + state);
	}
}
