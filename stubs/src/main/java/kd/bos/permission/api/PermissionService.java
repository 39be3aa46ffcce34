// Stand-in for the host platform's API (kd.bos.*): the permission service (a class, so that a service
// factory can create it); its checks are PermissionServiceHelper's.
package kd.bos.permission.api;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionService {
	public boolean hasSpecificPerm(long userId, String appId, String entity, String permItem) {
		return PermissionServiceHelper.checkPermission(userId, "DIM_ORG", 0L, appId, entity, permItem) == 1;
	}
}
