// Stand-in for the host platform's API (kd.bos.*): a condition as the filter editor returns it (JSON:
// {"exprDesc": text, "filterCondition": {"filterRow": [...]}}); without a description, the rows describe it.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
	private String exprDesc;
	private FilterCondition filterCondition = new FilterCondition();

	public String getExprDesc() {
		if (exprDesc != null && !exprDesc.isEmpty()) {
			return exprDesc;
		}
		StringBuilder desc = new StringBuilder();
		for (FilterCondition.FilterRow row : filterCondition.getFilterRow()) {
			if (desc.length() > 0) {
				desc.append(' ').append("or".equalsIgnoreCase(row.getLogic()) ? "or" : "and").append(' ');
			}
			desc.append(row.getFieldName()).append(' ').append(row.getCompareType());
			if (row.getValue() != null) {
				desc.append(' ').append(row.getValue());
			}
		}
		return desc.toString();
	}

	public void setExprDesc(String exprDesc) {
		this.exprDesc = exprDesc;
	}

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}
}
