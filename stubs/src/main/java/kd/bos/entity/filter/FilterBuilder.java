// Stand-in for the host platform's API (kd.bos.*): turns a saved filter condition into a QFilter on the
// entity; an empty condition gives a filter that every record meets. The store is schemaless, so the
// entity type does not check the fields.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final FilterCondition condition;
	private QFilter filter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.condition = condition;
	}

	public void buildFilter() {
		QFilter built = null;
		if (condition != null) {
			for (FilterCondition.FilterRow row : condition.getFilterRow()) {
				QFilter one = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
				if (built == null) {
					built = one;
				} else if ("or".equalsIgnoreCase(row.getLogic())) {
					built.or(one);
				} else {
					built.and(one);
				}
			}
		}
		filter = built != null ? built : new QFilter("1", "=", 1);
	}

	public QFilter getQFilter() {
		return filter;
	}
}
