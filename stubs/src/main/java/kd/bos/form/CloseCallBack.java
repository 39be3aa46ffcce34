// Stand-in for the host platform's API (kd.bos.*): which plug-in of the opener hears a child form
// close, and under which action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
	private static final long serialVersionUID = 1L;
	private String className;
	private String actionId;

	public CloseCallBack() {
	}

	public CloseCallBack(Object plugin, String actionId) {
		this(plugin.getClass().getName(), actionId);
	}

	public CloseCallBack(String className, String actionId) {
		this.className = className;
		this.actionId = actionId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
}
