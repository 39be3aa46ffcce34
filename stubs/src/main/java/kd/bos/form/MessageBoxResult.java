// Stand-in for the host platform's API (kd.bos.*).
package kd.bos.form;

public enum MessageBoxResult {
	Yes, No, Cancel, OK
}
