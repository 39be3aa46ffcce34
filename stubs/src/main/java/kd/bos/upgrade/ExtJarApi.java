// Stand-in for the host platform's API (kd.bos.*): the store of extension jars, kept as bos_extjar
// records (number = jar name, name = description, data = the jar's bytes, size, appid, isv).
package kd.bos.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ExtJarApi {
	private static final String ENTITY = "bos_extjar";

	private ExtJarApi() {
	}

	public static void save(String name, String desc, byte[] data, String appId, String isv) {
		DynamicObject jar = Store.newObject(ENTITY);
		jar.set("number", name);
		jar.set("name", desc);
		jar.set("data", data);
		jar.set("size", (long) data.length);
		jar.set("appid", appId);
		jar.set("isv", isv);
		Store.save(jar);
	}

	/** Every stored jar, without its bytes. */
	public static List<Map<String, Object>> list() {
		List<Map<String, Object>> out = new ArrayList<>();
		for (DynamicObject jar : Store.query(ENTITY, null)) {
			Map<String, Object> row = new LinkedHashMap<>(jar.values());
			row.remove("data");
			out.add(row);
		}
		return out;
	}

	public static void delete(long id) {
		Store.delete(ENTITY, id);
	}
}
