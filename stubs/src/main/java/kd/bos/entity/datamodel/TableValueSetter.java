// Stand-in for the host platform's API (kd.bos.*): rows of values for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
	private final String[] fields;
	private final List<Object[]> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		this.fields = fields;
	}

	public void addRow(Object... values) {
		rows.add(values);
	}

	public String[] getFields() {
		return fields;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
