// Stand-in for the host platform's API (kd.bos.*): the design-time description of a field's editor.
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {
	private TextField field;
	private boolean fireUpdEvt;

	public TextField getField() {
		return field;
	}

	public void setField(TextField field) {
		this.field = field;
	}

	public boolean isFireUpdEvt() {
		return fireUpdEvt;
	}

	public void setFireUpdEvt(boolean fireUpdEvt) {
		this.fireUpdEvt = fireUpdEvt;
	}
}
