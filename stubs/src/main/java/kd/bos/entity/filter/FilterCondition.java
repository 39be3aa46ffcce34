// Stand-in for the host platform's API (kd.bos.*): a filter as the filter editor saves it: rows of
// field, operator (a QFilter operator such as =, !=, in, like, >, is null) and value, each joined to the
// rows before it by its logic, "and" (default) or "or", from left to right.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
	private List<FilterRow> filterRow = new ArrayList<>();

	public List<FilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<FilterRow> filterRow) {
		this.filterRow = filterRow;
	}

	public static class FilterRow {
		private String fieldName;
		private String compareType;
		private Object value;
		private String logic;

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}
	}
}
