// Stand-in for the host platform's API (kd.bos.*): the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	public void setMustInput(boolean mustInput) {
		state.put("mustInput", mustInput);
	}
}
