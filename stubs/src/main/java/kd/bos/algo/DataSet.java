// Stand-in for the host platform's API (kd.bos.*): rows read by a query, iterable and groupable.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row> {
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public DataSet(List<DynamicObject> objects) {
		for (DynamicObject o : objects) {
			rows.add(new LinkedHashMap<>(o.values()));
		}
	}

	DataSet(List<Map<String, Object>> rows, boolean maps) {
		this.rows.addAll(rows);
	}

	List<Map<String, Object>> rows() {
		return rows;
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}

	public Iterator<Row> iterator() {
		List<Row> out = new ArrayList<>();
		for (Map<String, Object> r : rows) {
			out.add(new Row(r));
		}
		return out.iterator();
	}

	public void close() {
		rows.clear();
	}
}
