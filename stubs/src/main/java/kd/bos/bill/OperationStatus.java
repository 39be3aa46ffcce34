// Stand-in for the host platform's API (kd.bos.*).
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
