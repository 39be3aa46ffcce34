// Stand-in for the host platform's API (kd.bos.*): a list builds its filter.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<QFilter> qFilters;
	private String orderBy;

	public SetFilterEvent(Object source, List<QFilter> qFilters) {
		super(source);
		this.qFilters = qFilters;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
