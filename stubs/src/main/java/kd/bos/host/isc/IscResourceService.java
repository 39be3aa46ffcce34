// Stand-in for the host platform: the integration product's resource import. A resource is a JSON
// object of entity names, each with the records to keep (in the form of the console's data command).
package kd.bos.host.isc;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Json;
import kd.bos.host.Store;

public class IscResourceService {
	/** Stores the resource's records, replacing those already stored when asked; returns how many it stored. */
	public int importResourceWithPattern(String resource, Boolean replace) {
		int stored = 0;
		for (Map.Entry<String, Object> e : ((JSONObject) Json.parse(resource)).entrySet()) {
			for (Object record : (JSONArray) e.getValue()) {
				JSONObject json = (JSONObject) record;
				if (Boolean.TRUE.equals(replace) || Store.load(e.getKey(), json.get("id")) == null) {
					Store.save(Json.toObject(e.getKey(), json));
					stored++;
				}
			}
		}
		return stored;
	}
}
