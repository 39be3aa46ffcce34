// Stand-in for the host platform's API (kd.bos.*): a plug-in named in a form's configuration.
package kd.bos.entity.plugin;

import java.io.Serializable;

public class Plugin implements Serializable {
	private static final long serialVersionUID = 1L;
	private String className;
	private boolean enabled = true;

	public Plugin() {
	}

	public Plugin(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
