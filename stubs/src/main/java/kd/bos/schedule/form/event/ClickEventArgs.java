// Stand-in for the host platform's API (kd.bos.*): the event of a job form's task ending.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public ClickEventArgs(Object source) {
		super(source);
	}
}
