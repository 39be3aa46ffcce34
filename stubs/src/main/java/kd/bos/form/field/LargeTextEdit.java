// Stand-in for the host platform's API (kd.bos.*): a large text field editor; a click opens its text.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
	/** The expanded editor opens with the field's whole text, which a large text field keeps in {@code <key>_tag}. */
	@Override
	public void click() {
		super.click();
		Object whole = view.getModel().getValue(key + "_tag");
		kd.bos.host.Host.out("[text] " + key + ": " + (whole != null ? whole : view.getModel().getValue(key)));
	}
}
