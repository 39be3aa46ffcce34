// Stand-in for the host platform's API (kd.bos.*).
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, AUDIT, SUBMIT
}
