// Stand-in for the host platform's API (kd.bos.*): a large text field editor; a click opens its text.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
	/** The expanded editor opens with the field's whole text. */
	@Override
	public void click() {
		super.click();
		kd.bos.host.Host.out("[text] " + key + ": " + view.getModel().getValue(key));
	}
}
