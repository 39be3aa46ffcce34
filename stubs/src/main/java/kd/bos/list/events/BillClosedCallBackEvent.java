// Stand-in for the host platform's API (kd.bos.*): a bill opened from a list closed.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

public class BillClosedCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final CloseCallBack closeCallBack;
	private final Object pkId;

	public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object pkId) {
		super(source);
		this.closeCallBack = closeCallBack;
		this.pkId = pkId;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public Object getPkId() {
		return pkId;
	}
}
