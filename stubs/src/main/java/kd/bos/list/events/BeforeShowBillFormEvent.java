// Stand-in for the host platform's API (kd.bos.*): a list is about to open a bill.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final BillShowParameter parameter;
	private boolean cancel;

	public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
		super(source);
		this.parameter = parameter;
	}

	public BillShowParameter getParameter() {
		return parameter;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
