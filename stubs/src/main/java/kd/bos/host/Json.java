// Stand-in for the host platform: turns JSON into stored objects and objects into JSON for the console.
// A JSON object value is a reference (a stored record of the entity that metadata names for the field,
// form.<entity>.ref.<field>, or "$entity"), an object of locale keys is a multi-language text, an array
// of objects is an entry's rows, an integer is a Long. A reference names its record by id or number.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public final class Json {
	private Json() {
	}

	public static Object parse(String text) {
		return JSON.parse(text, Feature.OrderedField);
	}

	/** An object of the entity from a JSON object. */
	public static DynamicObject toObject(String entity, JSONObject json) {
		DynamicObject obj = Store.newObject(entity);
		fill(entity, obj, json);
		return obj;
	}

	private static void fill(String entity, DynamicObject obj, JSONObject json) {
		for (Map.Entry<String, Object> e : json.entrySet()) {
			if (e.getKey().startsWith("$")) {
				continue;
			}
			Object v = e.getValue();
			if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
				rows.clear();
				for (Object row : (JSONArray) v) {
					DynamicObject r = rows.addNew();
					fill(entity, r, (JSONObject) row);
				}
				continue;
			}
			obj.set(e.getKey(), value(entity, e.getKey(), v));
		}
	}

	private static Object value(String entity, String key, Object v) {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			if (!o.isEmpty() && isLocales(o)) {
				OrmLocaleValue text = new OrmLocaleValue();
				for (Map.Entry<String, Object> e : o.entrySet()) {
					text.put(e.getKey(), String.valueOf(e.getValue()));
				}
				return text;
			}
			String ref = o.getString("$entity");
			if (ref == null) {
				ref = Metadata.get("form." + entity + ".ref." + key);
			}
			if (ref == null) {
				ref = key;
			}
			Object id = o.get("id");
			if (id instanceof Integer || id instanceof BigInteger) {
				id = ((Number) id).longValue();
			}
			DynamicObject stored = id == null ? byNumber(ref, o.getString("number")) : Store.load(ref, id);
			if (stored != null && o.size() <= (o.containsKey("$entity") ? 2 : 1)) {
				return stored;
			}
			DynamicObject made = stored != null ? stored : Store.newObject(ref);
			fill(ref, made, o);
			return made;
		}
		if (v instanceof Integer || v instanceof BigInteger) {
			return ((Number) v).longValue();
		}
		if (v instanceof JSONArray) {
			return ((JSONArray) v).toJSONString();
		}
		return v;
	}

	/** The stored record of the entity with that number, if any. */
	private static DynamicObject byNumber(String entity, String number) {
		List<DynamicObject> found = number == null ? new ArrayList<>() : Store.query(entity, new kd.bos.orm.query.QFilter("number", "=", number).toArray());
		return found.isEmpty() ? null : found.get(0);
	}

	private static boolean isLocales(JSONObject o) {
		for (String k : o.keySet()) {
			if (!k.matches("[a-z]{2}_[A-Z]{2}")) {
				return false;
			}
		}
		return true;
	}

	/** The object as plain maps and lists (references as id, number and name). */
	public static Object plain(Object v) {
		return plain(v, 0);
	}

	private static Object plain(Object v, int depth) {
		if (v instanceof DynamicObjectCollection) {
			List<Object> out = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				out.add(plain(row, depth));
			}
			return out;
		}
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			Map<String, Object> out = new LinkedHashMap<>();
			if (depth > 0) {
				out.put("id", o.getPkValue());
				for (String k : new String[] {"number", "name"}) {
					if (o.values().containsKey(k)) {
						out.put(k, plain(o.get(k), depth + 1));
					}
				}
				return out;
			}
			for (Map.Entry<String, Object> e : o.values().entrySet()) {
				out.put(e.getKey(), plain(e.getValue(), e.getValue() instanceof DynamicObjectCollection ? depth : depth + 1));
			}
			return out;
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof Date) {
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		return v;
	}

	public static String text(Object v) {
		return JSON.toJSONString(plain(v));
	}
}
