// Stand-in for the host platform's API (kd.bos.*).
package kd.bos.form;

public enum MessageBoxOptions {
	OK, OKCancel, YesNo, YesNoCancel
}
