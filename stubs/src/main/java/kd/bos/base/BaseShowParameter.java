// Stand-in for the host platform's API (kd.bos.*): what a form of one record (base data or bill) is opened with.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private Object pkId;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}
}
