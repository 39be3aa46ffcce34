// Stand-in for the host platform's API (kd.bos.*): a filter that really evaluates against stored
// objects, by dotted path through references and entry rows, joined by and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[] {"and", other});
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[] {"or", other});
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** True when every filter holds for the object ({@code rows}: entry rows already bound by path). */
	public static boolean matches(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(obj, rows)) {
					return false;
				}
			}
		}
		return true;
	}

	public boolean test(DynamicObject obj, Map<String, DynamicObject> rows) {
		boolean result = testSelf(obj, rows);
		for (Object[] nest : nests) {
			boolean other = ((QFilter) nest[1]).test(obj, rows);
			result = "and".equals(nest[0]) ? result && other : result || other;
		}
		return result;
	}

	private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> rows) {
		if ("1".equals(property) && "=".equals(cp)) {
			return "1".equals(String.valueOf(value));
		}
		List<Object> found = new ArrayList<>();
		collect(obj, property, rows, "", found);
		if (found.isEmpty()) {
			found.add(null);
		}
		boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
		for (Object v : found) {
			boolean ok = compare(v);
			if (negative ? !ok : ok) {
				return true;
			}
		}
		return false;
	}

	/** Collects the values at {@code path}: through references, and through every row of an entry. */
	private static void collect(DynamicObject obj, String path, Map<String, DynamicObject> rows, String prefix, List<Object> out) {
		if (obj == null) {
			return;
		}
		if (obj.values().containsKey(path) || path.endsWith("_id") && obj.get(path) != null) {
			out.add(obj.get(path));
			return;
		}
		int dot = path.indexOf('.');
		String head = dot < 0 ? path : path.substring(0, dot);
		Object v = obj.values().get(head);
		if (dot < 0) {
			out.add(v);
			return;
		}
		String rest = path.substring(dot + 1);
		if (v == null && "id".equals(rest) && obj.values().containsKey(head + "_id")) {
			// a reference set by its id (<field>_id)
			out.add(obj.get(head + "_id"));
			return;
		}
		if (v instanceof DynamicObject) {
			collect((DynamicObject) v, rest, rows, prefix + head + ".", out);
		} else if (v instanceof DynamicObjectCollection) {
			DynamicObject bound = rows == null ? null : rows.get(prefix + head);
			for (DynamicObject row : (DynamicObjectCollection) v) {
				if (bound == null || bound == row) {
					collect(row, rest, rows, prefix + head + ".", out);
				}
			}
		}
	}

	private boolean compare(Object actual) {
		switch (cp) {
			case "=":
			case "!=":
			case "<>":
				return same(actual, value);
			case "in":
			case "not in":
				for (Object o : asCollection(value)) {
					if (same(actual, o)) {
						return true;
					}
				}
				return false;
			case "like":
			case "not like":
			case "ftlike":
				if (actual == null || value == null) {
					return false;
				}
				String pattern = value.toString();
				if ("ftlike".equals(cp) && !pattern.contains("%")) {
					pattern = "%" + pattern + "%";
				}
				return text(actual).matches(toRegex(pattern));
			case ">":
			case ">=":
			case "<":
			case "<=":
				if (actual == null || value == null) {
					return false;
				}
				int c = order(actual, value);
				return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
			case "is null":
				return actual == null || "".equals(text(actual));
			case "is not null":
				return actual != null && !"".equals(text(actual));
			default:
				throw new IllegalArgumentException("QFilter operator not supported: " + cp);
		}
	}

	private static Collection<?> asCollection(Object v) {
		if (v instanceof Collection) {
			return (Collection<?>) v;
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		if (v instanceof long[]) {
			List<Object> out = new ArrayList<>();
			for (long l : (long[]) v) {
				out.add(l);
			}
			return out;
		}
		return Arrays.asList(v);
	}

	private static String toRegex(String like) {
		StringBuilder sb = new StringBuilder("(?s)");
		for (char ch : like.toCharArray()) {
			if (ch == '%') {
				sb.append(".*");
			} else if (ch == '_') {
				sb.append('.');
			} else {
				sb.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
			}
		}
		return sb.toString();
	}

	static String text(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof DynamicObject) {
			return text(((DynamicObject) v).getPkValue());
		}
		if (v instanceof LocaleString) {
			return String.valueOf(((LocaleString) v).getLocaleValue());
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "1" : "0";
		}
		if (v instanceof Date) {
			return String.valueOf(((Date) v).getTime());
		}
		if (v instanceof Number && !(v instanceof Double || v instanceof Float || v instanceof java.math.BigDecimal)) {
			return String.valueOf(((Number) v).longValue());
		}
		if (v instanceof java.math.BigDecimal) {
			return ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		String s = v.toString();
		return "true".equals(s) ? "1" : "false".equals(s) ? "0" : s;
	}

	private static boolean same(Object actual, Object expected) {
		if (actual == null || expected == null) {
			return (actual == null || "".equals(text(actual))) && (expected == null || "".equals(text(expected)));
		}
		return text(actual).equals(text(expected));
	}

	private static int order(Object a, Object b) {
		String x = text(a);
		String y = text(b);
		try {
			return new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y));
		} catch (NumberFormatException e) {
			return x.compareTo(y);
		}
	}

	public String toSerializedString() {
		return toJson().toJSONString();
	}

	private JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("p", property);
		json.put("cp", cp);
		json.put("v", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
		JSONArray arr = new JSONArray();
		for (Object[] nest : nests) {
			JSONObject n = new JSONObject();
			n.put("op", nest[0]);
			n.put("f", ((QFilter) nest[1]).toJson());
			arr.add(n);
		}
		json.put("nests", arr);
		return json;
	}

	public static QFilter fromSerializedString(String s) {
		return fromJson(JSON.parseObject(s));
	}

	private static QFilter fromJson(JSONObject json) {
		QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
		JSONArray arr = json.getJSONArray("nests");
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				JSONObject n = arr.getJSONObject(i);
				f.nests.add(new Object[] {n.getString("op"), fromJson(n.getJSONObject("f"))});
			}
		}
		return f;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
