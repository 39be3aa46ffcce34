// Stand-in for the host platform's API (kd.bos.*): what a bill form is opened with.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;
import kd.bos.mvc.bill.BillViewForWebApi;

public class BillShowParameter extends BaseShowParameter {
	private static final long serialVersionUID = 1L;
	private OperationStatus billStatus = OperationStatus.ADDNEW;
	private Object billTypeId;

	public OperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(OperationStatus billStatus) {
		this.billStatus = billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = OperationStatus.valueOf(billStatus == BillOperationStatus.VIEW ? "VIEW" : billStatus == BillOperationStatus.ADDNEW ? "ADDNEW" : "EDIT");
	}

	public Object getBillTypeId() {
		return billTypeId;
	}

	public void setBillTypeId(Object billTypeId) {
		this.billTypeId = billTypeId;
	}

	/** A bill view without a client, as the web API uses it. */
	public BillViewForWebApi createViewForWebApi() {
		return new BillViewForWebApi();
	}
}
