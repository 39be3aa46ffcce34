// Stand-in for the host platform: flat query rows. Each selected field is read by its dotted path
// (through references and entry rows, one row per entry row) and keyed by its text, or by its alias
// after " as "; a reference reads as its id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Rows {
	private Rows() {
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		String[][] selected = parse(fields);
		Set<String> entries = new LinkedHashSet<>();
		List<DynamicObject> objects = Store.query(entity, filters);
		for (String[] f : selected) {
			for (DynamicObject o : objects) {
				int dot = f[0].indexOf('.');
				if (dot > 0 && o.values().get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
					entries.add(f[0].substring(0, dot));
				}
			}
		}
		DynamicObjectType type = new DynamicObjectType(entity);
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject o : objects) {
			List<Map<String, DynamicObject>> bindings = new ArrayList<>();
			bindings.add(new HashMap<>());
			for (String entry : entries) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				for (Map<String, DynamicObject> b : bindings) {
					for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
						Map<String, DynamicObject> nb = new HashMap<>(b);
						nb.put(entry, row);
						next.add(nb);
					}
				}
				bindings = next;
			}
			for (Map<String, DynamicObject> b : bindings) {
				if (!QFilter.matches(filters, o, b)) {
					continue;
				}
				DynamicObject row = new DynamicObject(type);
				for (String[] f : selected) {
					row.set(f[1], flat(read(o, f[0], b)));
				}
				out.add(row);
			}
		}
		sort(out, orderBy);
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		for (DynamicObject r : out) {
			if (top > 0 && rows.size() >= top) {
				break;
			}
			rows.add(r);
		}
		return rows;
	}

	static String[][] parse(String fields) {
		List<String[]> out = new ArrayList<>();
		if (fields != null) {
			for (String f : fields.split(",")) {
				String t = f.trim();
				if (t.isEmpty()) {
					continue;
				}
				String[] parts = t.split("(?i)\\s+as\\s+");
				out.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
			}
		}
		return out.toArray(new String[0][]);
	}

	static Object read(DynamicObject o, String path, Map<String, DynamicObject> rows) {
		if (o == null) {
			return null;
		}
		if (o.values().containsKey(path) || path.endsWith("_id")) {
			return o.get(path);
		}
		int dot = path.indexOf('.');
		if (dot < 0) {
			return null;
		}
		String head = path.substring(0, dot);
		Object v = o.values().get(head);
		if (v instanceof DynamicObjectCollection) {
			v = rows == null ? null : rows.get(head);
		}
		return v instanceof DynamicObject ? read((DynamicObject) v, path.substring(dot + 1), null) : null;
	}

	private static Object flat(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		return v;
	}

	/** Sorts by "field [asc|desc], ..." on the objects' values. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void sort(List<DynamicObject> list, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return;
		}
		Comparator<DynamicObject> cmp = null;
		for (String part : orderBy.split(",")) {
			String[] p = part.trim().split("\\s+");
			final String key = p[0];
			final boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
			Comparator<DynamicObject> c = (a, b) -> {
				Object x = flat(read(a, key, null));
				Object y = flat(read(b, key, null));
				if (x instanceof java.util.Date) {
					x = ((java.util.Date) x).getTime();
				}
				if (y instanceof java.util.Date) {
					y = ((java.util.Date) y).getTime();
				}
				int r;
				if (x == null || y == null) {
					r = x == null ? (y == null ? 0 : -1) : 1;
				} else if (x instanceof Number && y instanceof Number) {
					r = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
				} else if (x instanceof Comparable && x.getClass() == y.getClass()) {
					r = ((Comparable) x).compareTo(y);
				} else {
					r = x.toString().compareTo(y.toString());
				}
				return desc ? -r : r;
			};
			cmp = cmp == null ? c : cmp.thenComparing(c);
		}
		Collections.sort(list, cmp);
	}
}
