// Stand-in for the host platform's API (kd.bos.*): a multi-select base data field editor.
package kd.bos.form.field;

import kd.bos.orm.query.QFilter;

public class MulBasedataEdit extends BasedataEdit {
	public void setQFilter(QFilter filter) {
		state.put("filter", String.valueOf(filter));
	}
}
