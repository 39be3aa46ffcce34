// Stand-in for the host platform's API (kd.bos.*): how a form opens.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {
	private static final long serialVersionUID = 1L;
	private ShowType showType = ShowType.MainNewTabPage;
	private StyleCss inlineStyleCss;
	private String targetKey;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}

	public StyleCss getInlineStyleCss() {
		return inlineStyleCss;
	}

	public void setInlineStyleCss(StyleCss inlineStyleCss) {
		this.inlineStyleCss = inlineStyleCss;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}
}
