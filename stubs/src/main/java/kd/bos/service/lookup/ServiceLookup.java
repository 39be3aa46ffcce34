// Stand-in for the host platform's API (kd.bos.*): finds an app's platform service; every app runs in
// this process, so its DispatchService calls the factory class here.
package kd.bos.service.lookup;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Services;
import kd.bos.service.DispatchService;

public final class ServiceLookup {
	private ServiceLookup() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T lookup(Class<T> type, String appId) {
		if (type == DispatchService.class) {
			return (T) (DispatchService) Services::invoke;
		}
		throw new KDException(new ErrorCode("service.lookup", "no " + type.getName() + " for app " + appId));
	}
}
