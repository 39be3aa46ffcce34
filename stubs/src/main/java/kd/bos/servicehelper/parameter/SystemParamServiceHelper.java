// Stand-in for the host platform's API (kd.bos.*): system parameters, kept as bos_sysparameter records
// (appid, orgid, number, value); the public parameters are those of app "0".
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SystemParamServiceHelper {
	private static final String ENTITY = "bos_sysparameter";
	private static final String PUBLIC_APP = "0";

	private SystemParamServiceHelper() {
	}

	public static Object loadPublicParameterFromCache(String key) {
		return loadPublicParametersFromCache().get(key);
	}

	public static Map<String, Object> loadPublicParametersFromCache() {
		Map<String, Object> params = new LinkedHashMap<>();
		for (DynamicObject p : Store.query(ENTITY, new QFilter[] {new QFilter("appid", "=", PUBLIC_APP)})) {
			params.put(p.getString("number"), p.get("value"));
		}
		return params;
	}

	/** Saves each parameter of the app and org, replacing its earlier value. */
	public static void saveAppParameter(String appId, long orgId, long viewId, Long actBookId, Map<String, Object> params) {
		for (Map.Entry<String, Object> e : params.entrySet()) {
			List<DynamicObject> found = Store.query(ENTITY, new QFilter("appid", "=", appId)
					.and(new QFilter("orgid", "=", orgId)).and(new QFilter("number", "=", e.getKey())).toArray());
			DynamicObject p = found.isEmpty() ? Store.newObject(ENTITY) : found.get(0);
			p.set("appid", appId);
			p.set("orgid", orgId);
			p.set("number", e.getKey());
			p.set("value", e.getValue());
			Store.save(p);
		}
	}
}
