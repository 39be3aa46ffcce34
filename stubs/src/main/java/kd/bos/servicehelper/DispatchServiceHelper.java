// Stand-in for the host platform's API (kd.bos.*): calls an app's micro-service through the service
// factory that metadata names for the app (app.<app>.servicefactory).
package kd.bos.servicehelper;

import kd.bos.host.Services;

public final class DispatchServiceHelper {
	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
		return Services.invokeApp(appId, serviceName, methodName, args);
	}

	/** A platform app's service: its service factory when metadata names one, else this host's own. */
	public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
		if (Services.factoryOf(appId) != null) {
			return Services.invokeApp(appId, serviceName, methodName, args);
		}
		return Services.platform(serviceName, methodName, args);
	}
}
