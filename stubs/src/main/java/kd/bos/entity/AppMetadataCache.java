// Stand-in for the host platform's API (kd.bos.*): apps' menus, from the "menus" entry (id, form) of the
// bos_devportal_bizapp record whose id, or else number, is the given app id.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AppMetadataCache {
	private static final String APP = "bos_devportal_bizapp";

	private AppMetadataCache() {
	}

	public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
		DynamicObject app = Store.load(APP, appId);
		if (app == null) {
			List<DynamicObject> byNumber = Store.query(APP, new QFilter[] {new QFilter("number", "=", appId)});
			app = byNumber.isEmpty() ? null : byNumber.get(0);
		}
		List<AppMenuInfo> menus = new ArrayList<>();
		if (app != null) {
			for (DynamicObject row : app.getDynamicObjectCollection("menus")) {
				menus.add(new AppMenuInfo(row.getString("id"), row.getString("form")));
			}
		}
		return menus;
	}
}
