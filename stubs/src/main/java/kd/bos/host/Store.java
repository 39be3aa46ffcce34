// Stand-in for the host platform: the data store, one in-memory table per entity name. Save gives an
// id where none is set and keeps a copy; load and query return copies; delete removes. Each environment
// (Host.env) has its own tables. A loaded object's reference that was saved as an id (a field that
// metadata names, form.<entity>.ref.<field>, holding an id, or <field>_id) is read as the stored record,
// or as null when no such record is stored;
// a reference whose entity another field of the row names (an item-class field) is given as $<that field>.
// A combo field's value (form.<entity>.combo=<field>,...) is read as text, as its column holds it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
	private static final Map<String, LinkedHashMap<String, DynamicObject>> TABLES = new ConcurrentHashMap<>();

	private Store() {
	}

	private static LinkedHashMap<String, DynamicObject> table(String entity) {
		return TABLES.computeIfAbsent(Host.env() + "/" + entity, k -> new LinkedHashMap<>());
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
		LinkedHashMap<String, DynamicObject> t = table(entity);
		synchronized (t) {
			t.put(key(obj.getPkValue()), refer(entity, copy(obj)));
		}
		if (SqlTable.entriesMapped(entity)) {
			SqlTable.saveEntries(entity, obj);
		}
		return obj;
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

	/**
	 * A base data field (form.<entity>.ref.<field>, also in entry rows) set to a bare id refers to that
	 * stored record (none for id 0), as the ORM loads it; ref "$<field>" names the field that holds the
	 * referenced entity (a field of several kinds).
	 */
	private static DynamicObject refer(String entity, DynamicObject obj) {
		for (Map.Entry<String, Object> e : obj.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					if (row != null) {
						refer(entity, row);
					}
				}
			} else if (v instanceof Number || v instanceof String) {
				String ref = refEntity(entity, obj, e.getKey());
				DynamicObject target = ref == null ? null : load(ref, v);
				if (target != null || ref != null && isEmptyPk(v)) {
					e.setValue(target);
				}
			}
		}
		return obj;
	}

	/** The entity a reference field of the object refers to (ref "$<field>": the one that field names). */
	private static String refEntity(String entity, DynamicObject obj, String field) {
		String ref = Metadata.get("form." + entity + ".ref." + field);
		return ref != null && ref.startsWith("$") ? obj.getString(ref.substring(1)) : ref;
	}

	public static DynamicObject load(String entity, Object pk) {
		if (SqlTable.mapped(entity)) {
			return SqlTable.load(entity, pk);
		}
		DynamicObject o = loadRaw(entity, pk);
		if (o != null) {
			resolve(entity, o);
		}
		return o;
	}

	private static DynamicObject loadRaw(String entity, Object pk) {
		LinkedHashMap<String, DynamicObject> t = table(entity);
		DynamicObject o;
		synchronized (t) {
			o = t.get(key(pk));
		}
		return o == null ? null : SqlTable.entriesMapped(entity) ? SqlTable.loadEntries(entity, copy(o)) : copy(o);
	}

	/** Reads references saved as ids (on the object and its entry rows) as their stored records, null where none is stored. */
	private static void resolve(String entity, DynamicObject obj) {
		for (Map.Entry<String, Object> e : new ArrayList<>(obj.values().entrySet())) {
			String field = e.getKey().endsWith("_id") ? e.getKey().substring(0, e.getKey().length() - 3) : e.getKey();
			String ref = refEntity(entity, obj, field);
			Object v = e.getValue();
			if (v instanceof Number && Metadata.list("form." + entity + ".combo").contains(e.getKey())) {
				obj.values().put(e.getKey(), v.toString());
			}
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					resolve(entity, row);
				}
			} else if (ref != null && v != null && !(v instanceof DynamicObject) && !(obj.get(field) instanceof DynamicObject)) {
				obj.values().put(field, loadRaw(ref, v));
			}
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
		boolean entryRows = SqlTable.entriesMapped(entity);
		for (DynamicObject o : all) {
			DynamicObject c = entryRows ? SqlTable.loadEntries(entity, copy(o)) : copy(o);
			resolve(entity, c);
			if (QFilter.matches(filters, c, null)) {
				out.add(c);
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

	/** A deep copy: entry rows and multi-language texts are copied, references are copied as they were set. */
	public static DynamicObject copy(DynamicObject src) {
		DynamicObject dst = new DynamicObject(src.getDataEntityType());
		copyValues(src, dst);
		return dst;
	}

	/** A copy that is not stored yet: no id on it or on its entry rows. */
	public static DynamicObject copyAsNew(DynamicObject src) {
		DynamicObject dst = copy(src);
		dst.set("id", 0L);
		for (Object v : dst.values().values()) {
			if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					row.values().remove("id");
				}
			}
		}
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
			} else if (v instanceof LocaleString) {
				v = ((LocaleString) v).clone();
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
