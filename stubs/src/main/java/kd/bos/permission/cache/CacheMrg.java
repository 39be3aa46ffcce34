// Stand-in for the host platform's API (kd.bos.*): the permission caches (the stand-in keeps none).
package kd.bos.permission.cache;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class CacheMrg {
	private CacheMrg() {
	}

	public static void clearAllCache() {
		PermissionServiceHelper.clearAllCache();
	}
}
