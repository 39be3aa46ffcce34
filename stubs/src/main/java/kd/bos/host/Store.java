// Stand-in for the host platform: the data store, one in-memory table per entity name. Save gives an
// id where none is set and keeps a copy; load and query return copies; delete removes.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
	private static final Map<String, LinkedHashMap<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

	private Store() {
	}

	private static LinkedHashMap<String, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
	}

	private static String key(Object pk) {
		return pk instanceof DynamicObject ? key(((DynamicObject) pk).getPkValue()) : String.valueOf(pk);
	}

	public static boolean isEmptyPk(Object pk) {
		return pk == null || "".equals(pk.toString()) || "0".equals(pk.toString());
	}

	/** Saves a copy of the object (and ids on its entry rows); returns the object, its id set. */
	public static DynamicObject save(DynamicObject obj) {
		String entity = obj.getDataEntityType().getName();
		if (SqlTable.mapped(entity)) {
			assignIds(obj);
			SqlTable.save(entity, obj);
			return obj;
		}
		assignIds(obj);
		DynamicObject stored = copy(obj);
		resolveRefs(entity, stored);
		LinkedHashMap<String, DynamicObject> t = table(entity);
		synchronized (t) {
			t.put(key(obj.getPkValue()), stored);
		}
		return obj;
	}

	/**
	 * A reference set by its id (form.<entity>.ref.<field>, also in entry rows) is kept as its record;
	 * ref "$<field>" names the field that holds the referenced entity (a field of several kinds).
	 */
	private static void resolveRefs(String entity, DynamicObject obj) {
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (row != null) {
						resolveRefs(entity, row);
					}
				}
			} else if (!(v instanceof DynamicObject) && !isEmptyPk(v)) {
				String ref = Metadata.get("form." + entity + ".ref." + e.getKey());
				if (ref != null && ref.startsWith("$")) {
					ref = obj.getString(ref.substring(1));
				}
				DynamicObject found = ref == null ? null : load(ref, v);
				if (found != null) {
					e.setValue(found);
				}
			}
		}
	}

	private static void assignIds(DynamicObject obj) {
		if (isEmptyPk(obj.getPkValue())) {
			obj.set("id", DB.genLongId(obj.getDataEntityType().getName()));
		}
		for (Object v : new ArrayList<>(obj.values().values())) {
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					assignIds(row);
				}
			}
		}
	}

	public static DynamicObject load(String entity, Object pk) {
		if (SqlTable.mapped(entity)) {
			return SqlTable.load(entity, pk);
		}
		LinkedHashMap<String, DynamicObject> t = table(entity);
		synchronized (t) {
			DynamicObject o = t.get(key(pk));
			return o == null ? null : copy(o);
		}
	}

	public static List<DynamicObject> query(String entity, QFilter[] filters) {
		List<DynamicObject> out = new ArrayList<>();
		Collection<DynamicObject> all;
		if (SqlTable.mapped(entity)) {
			all = SqlTable.all(entity);
		} else {
			LinkedHashMap<String, DynamicObject> t = table(entity);
			synchronized (t) {
				all = new ArrayList<>(t.values());
			}
		}
		for (DynamicObject o : all) {
			if (QFilter.matches(filters, o, null)) {
				out.add(copy(o));
			}
		}
		return out;
	}

	public static boolean delete(String entity, Object pk) {
		if (SqlTable.mapped(entity)) {
			return SqlTable.delete(entity, pk);
		}
		LinkedHashMap<String, DynamicObject> t = table(entity);
		synchronized (t) {
			return t.remove(key(pk)) != null;
		}
	}

	public static void clear() {
		TABLES.clear();
	}

	/** A deep copy: entry rows are copied, references are copied as they were set. */
	public static DynamicObject copy(DynamicObject src) {
		DynamicObject dst = new DynamicObject(src.getDataEntityType());
		copyValues(src, dst);
		return dst;
	}

	private static void copyValues(DynamicObject src, DynamicObject dst) {
		for (Map.Entry<String, Object> e : src.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection from = (DynamicObjectCollection) v;
				DynamicObjectCollection to = v instanceof MulBasedataDynamicObjectCollection
						? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), dst)
						: new DynamicObjectCollection(from.getDynamicObjectType(), dst);
				for (DynamicObject row : from) {
					to.add(row == null ? null : copy(row));
				}
				v = to;
			} else if (v instanceof DynamicObject) {
				v = copy((DynamicObject) v);
			}
			dst.values().put(e.getKey(), v);
		}
	}

	/** A new object of the entity, typed by its registered type. */
	public static DynamicObject newObject(String entity) {
		int dot = entity.indexOf('.');
		if (dot > 0) {
			return new DynamicObject(EntityMetadataCache.getDataEntityType(entity.substring(0, dot)).entryType(entity.substring(dot + 1)));
		}
		DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		o.set("id", 0L);
		return o;
	}
}
