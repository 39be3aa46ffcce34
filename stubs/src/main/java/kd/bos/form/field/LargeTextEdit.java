// Stand-in for the host platform's API (kd.bos.*): a large text field editor; a click opens its text.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
