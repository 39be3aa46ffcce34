// Stand-in for the host platform's API (kd.bos.*): a data set grouped by fields, with counts.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
	private final DataSet source;
	private final String[] fields;
	private final List<String> counts = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] fields) {
		this.source = source;
		this.fields = fields;
	}

	public GroupbyDataSet count(String alias) {
		counts.add(alias);
		return this;
	}

	public DataSet finish() {
		Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
		for (Map<String, Object> r : source.rows()) {
			List<Object> key = new ArrayList<>();
			for (String f : fields) {
				key.add(r.get(f));
			}
			Map<String, Object> g = groups.get(key);
			if (g == null) {
				g = new LinkedHashMap<>();
				for (String f : fields) {
					g.put(f, r.get(f));
				}
				for (String c : counts) {
					g.put(c, 0);
				}
				groups.put(key, g);
			}
			for (String c : counts) {
				g.put(c, (Integer) g.get(c) + 1);
			}
		}
		return new DataSet(new ArrayList<>(groups.values()), true);
	}
}
