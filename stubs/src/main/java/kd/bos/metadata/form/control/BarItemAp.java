// Stand-in for the host platform's API (kd.bos.*): the design-time description of a toolbar item.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<Control> {
	private Tips ctlTips;

	public void setCtlTips(Tips tips) {
		this.ctlTips = tips;
	}

	public Tips getCtlTips() {
		return ctlTips;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> c = super.createControl();
		c.put("type", "baritem");
		return c;
	}
}
