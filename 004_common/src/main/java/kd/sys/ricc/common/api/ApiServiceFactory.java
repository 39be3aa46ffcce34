/*
 * Maps short API names to implementation class names and returns one shared instance per class,
 * created on first request through the platform's TypesContainer. Lookup by class first searches
 * the map for the short name, then follows the same path as lookup by name.
 */
package kd.sys.ricc.common.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 服务工厂类
 * 这个类，用来根据服务接口，获取到一个服务实例对象
 *
 */
public class ApiServiceFactory {
	/**
	 * Filled once in the static block; afterwards it is only read.
	 */
	private static Map<String,String> serviceMap = new HashMap<String,String>();

	static {
        // 注册【迁移至目标环境】
		serviceMap.put("transfer",
				"kd.sys.ricc.common.api.service.DataPkgTransferAndSynService");
        // 基础资料同步。
		serviceMap.put("bdsync","kd.sys.ricc.common.api.service.BdSyncService");


	}
	/**
	 * Finds the short name whose registered class name equals clazz.getName(); for example,
	 * BdSyncService.class resolves to "bdsync". An unregistered class falls back to its simple
	 * name, which fails the lookup below unless that name is itself a key.
	 */
	public static <T> T getService(Class<T> clazz){
		String apiName = clazz.getSimpleName();
		for (Map.Entry<String,String> entry : serviceMap.entrySet()) {
			if (clazz.getName().equals(entry.getValue())) {
				apiName = entry.getKey();
				break;
			}
		}
		return (T)getService(apiName);
	}
	/**
	 * An empty name returns null, and a name with no entry throws RiccBizException; otherwise the
	 * shared instance is returned, cast to IWebApiService.
	 */
	public static Object getService(String apiName){
		if(StringUtils.isEmpty(apiName)){
			return null;
		}else{
			String serviceName = serviceMap.get(apiName);
			if(StringUtils.isEmpty(serviceName)){
				throw new RiccBizException(String.format(ResManager.loadKDString("%s对应的服务实现在ApiServiceFactory中未找到",
						"ApiServiceFactory_0", "bos-ricc-common", new Object[0]),apiName));
			}
            return (IWebApiService)TypesContainer.getOrRegisterSingletonInstance(serviceName);
		}
	}
	private ApiServiceFactory(){}

}
