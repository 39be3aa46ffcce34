// Stand-in for the host platform's API (kd.bos.*): the current user, from the host's session.
package kd.bos.servicehelper.user;

import kd.bos.host.Host;

public final class UserServiceHelper {
	private UserServiceHelper() {
	}

	public static long getCurrentUserId() {
		return Host.userId();
	}
}
