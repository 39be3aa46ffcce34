// Stand-in for the host platform's API (kd.bos.*): an HTML panel.
package kd.bos.form.control;

public class Html extends Control {
	public void setConent(String content) {
		state.put("content", content);
	}
}
