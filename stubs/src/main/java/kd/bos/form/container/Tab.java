// Stand-in for the host platform's API (kd.bos.*): a tab control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
	public void activeTab(String tabKey) {
		state.put("active", tabKey);
	}
}
