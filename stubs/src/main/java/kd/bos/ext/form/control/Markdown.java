// Stand-in for the host platform's API (kd.bos.*): a markdown panel.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
	public static final String Edit = "edit";
	public static final String View = "view";

	public void setModelType(String type) {
		state.put("mode", type);
	}

	public void setText(String text) {
		state.put("text", text);
	}

	public String getText() {
		return (String) state.get("text");
	}
}
