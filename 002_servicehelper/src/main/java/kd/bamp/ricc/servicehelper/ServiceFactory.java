/*
 * Maps service names to implementation class names, and returns an instance of the mapped class
 * through TypesContainer. Callers look a service up by name or by a Class, whose simple name is
 * used as the key. putService can add or replace entries at run time. An unmapped name raises a
 * KDBizException naming the service and the current app.
 */
package kd.bamp.ricc.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;

/**
 * 类 ServiceFactory
 * 服务接口工厂，
 * 各种端通过该类按服务名获取相应的服务实现
 */
public class ServiceFactory {

	/**
	 * Throws even when reached through reflection, so no instance is ever created.
	 */
	private ServiceFactory() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Keys are service names, and values are fully qualified class names.
	 */
	private static Map<String, String> serviceMap = new HashMap<>(3);
	
	static {
		serviceMap.put("BackExportService", "kd.sys.ricc.common.api.service.BackExportServiceImpl");
		serviceMap.put("UpgradeExtJarService", "kd.sys.ricc.common.api.service.UpgradeExtJarServiceImpl");
		serviceMap.put("UpgradeExtJarServiceV5_0_0_013", "kd.sys.ricc.mservice.impl.NewUpgradeExtJarServiceImpl");
		serviceMap.put("PermissionService", "kd.sys.ricc.common.api.service.PermissionServiceImpl");
		serviceMap.put("DataPacketService", "kd.sys.ricc.common.microservice.DataPacketServiceImpl");
		serviceMap.put("UpgradeConfigItemService", "kd.sys.ricc.common.api.service.UpgradeConfigItemServiceImpl");
		serviceMap.put("InsertEntryService", "kd.sys.ricc.mservice.impl.InsertEntryServiceImpl");
		serviceMap.put("UpgradeSchemeConfigService", "kd.sys.ricc.mservice.impl.UpgradeSchemeConfigServiceImpl");
	}
	
	public static <T> T getService(Class<T> clazz) {
		// Only the simple name is used, so a PermissionService type from any package resolves to
		// the "PermissionService" entry. The cast is unchecked.
		return (T) getService(clazz.getSimpleName());
	}
	
	public static void putService(String serviceName, String serviceImpl) {
		// An existing name is overwritten, so later lookups resolve to the new class.
		serviceMap.put(serviceName, serviceImpl);
	}
	
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if (className == null) {
			String appName = Instance.getAppName();
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_1", "bamp-ricc-servicehelper", new Object[0]), serviceName, appName));
		}
		// The instance is obtained from TypesContainer by the class name string.
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
