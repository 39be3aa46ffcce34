// Stand-in for the host platform's API (kd.bos.*): the tip shown on a control.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
	private LocaleString content;
	private String type;
	private boolean showIcon;
	private String triggerType;

	public void setContent(LocaleString content) {
		this.content = content;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setShowIcon(boolean showIcon) {
		this.showIcon = showIcon;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	@Override
	public String toString() {
		return (content == null ? "" : content.getLocaleValue()) + " (" + type + ", " + triggerType
				+ (showIcon ? ", icon" : "") + ")";
	}
}
