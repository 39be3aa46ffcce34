// Stand-in for the host platform's API (kd.bos.*): loads whole objects from the store (the field
// list is not needed by a schemaless store, so every field is loaded).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Every load reads the whole object straight from Store. The fields argument is ignored, and the
 * FromCache variants consult no cache, so each call returns fresh, complete objects.
 */
public final class BusinessDataServiceHelper {
	private BusinessDataServiceHelper() {
	}

	public static DynamicObject newDynamicObject(String entity) {
		return Store.newObject(entity);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return Store.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		List<DynamicObject> found = Store.query(entity, filters);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		return loadSingle(entity, "", filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		return Store.load(entity, pk);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, "", filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject o = Store.load(type.getName(), pk);
			if (o != null) {
				out.add(o);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return load(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> found = Store.query(entity, filters);
		Rows.sort(found, orderBy);
		if (top > 0 && found.size() > top) {
			found = found.subList(0, top);
		}
		return found.toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject o = Store.load(entity, pk);
			if (o != null) {
				out.put(o.getPkValue(), o);
			}
		}
		return out;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, "", filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (DynamicObject o : load(entity, fields, filters, orderBy)) {
			out.put(o.getPkValue(), o);
		}
		return out;
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (DynamicObject o : Store.query(entity, filters)) {
			out.put(o.getPkValue(), o);
		}
		return out;
	}
}
