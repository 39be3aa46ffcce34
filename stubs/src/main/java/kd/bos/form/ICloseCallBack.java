// Stand-in for the host platform's API (kd.bos.*): receives a child form's closing.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
	void closedCallBack(ClosedCallBackEvent e);
}
