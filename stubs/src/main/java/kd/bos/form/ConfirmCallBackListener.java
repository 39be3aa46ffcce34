// Stand-in for the host platform's API (kd.bos.*): which plug-in hears the answer to a confirm.
package kd.bos.form;

public class ConfirmCallBackListener {
	private final String callBackId;
	private final Object plugin;

	public ConfirmCallBackListener(String callBackId, Object plugin) {
		this.callBackId = callBackId;
		this.plugin = plugin;
	}

	public ConfirmCallBackListener(String callBackId) {
		this(callBackId, null);
	}

	public String getCallBackId() {
		return callBackId;
	}

	public Object getPlugin() {
		return plugin;
	}
}
