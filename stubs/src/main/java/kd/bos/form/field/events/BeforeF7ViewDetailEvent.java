// Stand-in for the host platform's API (kd.bos.*): a base data field's detail is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object pkId;
	private boolean cancel;

	public BeforeF7ViewDetailEvent(Object source, Object pkId) {
		super(source);
		this.pkId = pkId;
	}

	public Object getPkId() {
		return pkId;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
