// Stand-in for the host platform's API (kd.bos.*): calls the platform's own services (FormService,
// importService) of this host.
package kd.bos.login.service;

import kd.bos.host.Services;

public final class DispatchServiceHelper {
	private DispatchServiceHelper() {
	}

	public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
		return Services.platform(serviceName, methodName, args);
	}

	/**
	 * This stub ignores formId and appId, unlike the platform, which routes the call by app.
	 */
	public static Object invokeBOSServiceByFormId(String formId, String serviceName, String methodName, Object... args) {
		return Services.platform(serviceName, methodName, args);
	}

	public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
		return Services.platform(serviceName, methodName, args);
	}
}
