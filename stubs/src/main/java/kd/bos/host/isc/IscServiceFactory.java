// Stand-in for the host platform: the integration product's (isc) micro-services of app iscb
// (metadata app.iscb.servicefactory). Each service is the class of this package that bears its name.
package kd.bos.host.isc;

import kd.bos.dataentity.TypesContainer;

public final class IscServiceFactory {
	private IscServiceFactory() {
	}

	public static Object getService(String serviceName) {
		return TypesContainer.getOrRegisterSingletonInstance(IscServiceFactory.class.getPackage().getName() + "." + serviceName);
	}
}
