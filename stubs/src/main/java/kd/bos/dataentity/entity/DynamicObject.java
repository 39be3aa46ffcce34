// Stand-in for the host platform's API (kd.bos.*): a schemaless data object. Its type learns the
// properties set on it; a nested DynamicObject value is a reference to base data; a dotted key reads
// through references.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	private transient DynamicObject parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	/** The values set on this object, by property name (stand-in accessor for the store). */
	public Map<String, Object> values() {
		return values;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public boolean containsProperty(String key) {
		return values.containsKey(key) || type.getProperty(key) != null;
	}

	public Object get(String key) {
		if (values.containsKey(key)) {
			return whole(key, values.get(key));
		}
		if (key.endsWith("_id") && values.get(key.substring(0, key.length() - 3)) instanceof DynamicObject) {
			return ((DynamicObject) values.get(key.substring(0, key.length() - 3))).getPkValue();
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(key.substring(dot + 1));
			}
			return null;
		}
		return whole(key, null);
	}

	/** An integer field (form.<entity>.int=<field>,...) reads as an Integer, 0 when never set. */
	private Object whole(String key, Object v) {
		if ((v == null || v instanceof Number) && kd.bos.host.Metadata.list("form." + type.getName() + ".int").contains(key)) {
			return v == null ? 0 : ((Number) v).intValue();
		}
		return v;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	/**
	 * Unlike the platform's DynamicObject, which throws when the type has no property of that
	 * name, this stub accepts any key and its type learns the property.
	 */
	public void set(String key, Object value) {
		if ((value instanceof String || value instanceof Map && !(value instanceof LocaleString))
				&& kd.bos.host.Metadata.list("form." + type.getName() + ".locale").contains(key)) {
			// a multi-language field: a text is its value in the current language, a map its values by language
			OrmLocaleValue text = values.get(key) instanceof OrmLocaleValue ? (OrmLocaleValue) values.get(key) : new OrmLocaleValue();
			if (value instanceof String) {
				text.put(kd.bos.lang.Lang.get().name(), (String) value);
			} else {
				((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), String.valueOf(v)));
			}
			value = text;
		}
		if (value instanceof java.util.List && !(value instanceof DynamicObjectCollection) && !((java.util.List<?>) value).isEmpty()
				&& ((java.util.List<?>) value).get(0) instanceof DynamicObject) {
			// a list of entry rows: they become the entry's rows
			DynamicObjectCollection rows = getDynamicObjectCollection(key);
			rows.clear();
			for (Object row : (java.util.List<?>) value) {
				rows.add((DynamicObject) row);
			}
			return;
		}
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
			for (DynamicObject row : (DynamicObjectCollection) value) {
				if (row != null) {
					row.setParent(this);
				}
			}
		}
		type.learn(key, value);
		values.put(key, value);
	}

	public void set(IDataEntityProperty property, Object value) {
		set(property.getName(), value);
	}

	public String getString(String key) {
		Object v = get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) v).getPkValue());
		}
		return v.toString();
	}

	public long getLong(String key) {
		Object v = get(key);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || "".equals(v)) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? 1L : 0L;
		}
		return Long.parseLong(v.toString().trim());
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public boolean getBoolean(String key) {
		Object v = get(key);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}

	public Date getDate(String key) {
		Object v = get(key);
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		return (Date) v;
	}

	public BigDecimal getBigDecimal(String key) {
		Object v = get(key);
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		return new BigDecimal(v.toString());
	}

	public LocaleString getLocaleString(String key) {
		Object v = get(key);
		if (v == null || v instanceof LocaleString) {
			return (LocaleString) v;
		}
		return new OrmLocaleValue(v.toString());
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObject getDynamicObject(IDataEntityProperty property) {
		return getDynamicObject(property.getName());
	}

	/** The rows of entry {@code key}; an empty entry is made on first use. */
	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object v = values.get(key);
		if (v == null) {
			if (key.indexOf('.') > 0 && get(key) != null) {
				return (DynamicObjectCollection) get(key);
			}
			DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(key), this);
			values.put(key, rows);
			return rows;
		}
		return (DynamicObjectCollection) v;
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
		return getDynamicObjectCollection(property.getName());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('{');
		boolean first = true;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			Object v = e.getValue();
			sb.append(e.getKey()).append('=');
			if (v instanceof DynamicObject) {
				sb.append(((DynamicObject) v).getDataEntityType().getName()).append('#').append(((DynamicObject) v).getPkValue());
			} else {
				sb.append(v);
			}
		}
		return sb.append('}').toString();
	}
}
