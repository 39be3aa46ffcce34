// Stand-in for the host platform's API (kd.bos.*): entity types (one per entity name, learning its
// properties, with the entries and fields that metadata names: form.<id>.entry.<field>=<entry>,
// form.<id>.fields=<field>,...) and the operations and permission items that metadata declares for an entity
// (form.<id>.op.<opKey>.type, form.<id>.op.<opKey>.permission, form.<id>.op.<opKey>.parameter).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.Operations;
import kd.bos.host.Metadata;

public final class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	private EntityMetadataCache() {
	}

	public static MainEntityType getDataEntityType(String entity) {
		return TYPES.computeIfAbsent(entity, k -> {
			MainEntityType t = new MainEntityType(k);
			String caption = Metadata.get("form." + k + ".name");
			if (caption != null) {
				t.setDisplayName(new LocaleString(caption));
			}
			for (String field : Metadata.keys("form." + k + ".entry.")) {
				t.entryType(Metadata.get("form." + k + ".entry." + field));
			}
			for (String field : Metadata.list("form." + k + ".fields")) {
				t.learn(field, null);
			}
			return t;
		});
	}

	public static List<Map<String, Object>> getDataEntityOperate(String entity) {
		List<Map<String, Object>> ops = new ArrayList<>();
		for (String key : Metadata.keys("form." + entity + ".op.")) {
			if (key.endsWith(".type")) {
				ops.add(getDataEntityOperate(entity, key.substring(0, key.length() - ".type".length())));
			}
		}
		return ops;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDataEntityOperate(String entity, String opKey) {
		Map<String, Object> op = new LinkedHashMap<>();
		String prefix = "form." + entity + ".op." + opKey;
		op.put("key", opKey);
		op.put("type", Metadata.get(prefix + ".type"));
		if (Metadata.get(prefix + ".permission") != null) {
			op.put("permission", Metadata.get(prefix + ".permission"));
		}
		String parameter = Metadata.get(prefix + ".parameter");
		if (parameter != null) {
			op.put("parameter", JSON.parseObject(parameter, LinkedHashMap.class, Feature.OrderedField));
		}
		return op;
	}

	public static Operations getDataEntityOperations(String entity) {
		return new Operations(getDataEntityOperate(entity));
	}

	/** The permission items of the entity's operations. */
	public static Set<String> getPermissionItems(String entity) {
		Set<String> items = new LinkedHashSet<>();
		for (Map<String, Object> op : getDataEntityOperate(entity)) {
			if (op.get("permission") != null) {
				items.add((String) op.get("permission"));
			}
		}
		return items;
	}
}
