/*
 * Entry point of the web API plugin. It reads apiName from the request, asks ApiServiceFactory for
 * the matching service and passes the whole parameter map to it. A missing apiName gives a 400
 * result. An empty or unregistered name gives a 404 result. Both carry success false, so failed
 * lookups come back as results rather than exceptions.
 */
package kd.sys.ricc.common.api;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.sys.ricc.exception.RiccBizException;

/**
 * WebApi入口，按apiName分发到对应服务
 *
 *
 */
public class RiccWebApi implements IBillWebApiPlugin {
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		ApiResult apiResult = new ApiResult();
		Object apiName = params.get("apiName");
		// Only an absent key, or a null value, takes this branch; an empty string goes on to the
		// factory, which returns null for it.
		if (apiName == null) {
			apiResult.setData(ResManager.loadKDString("没有数据",
					"RiccWebApi_0", "sys-ricc-common", new Object[0]));
			apiResult.setSuccess(false);
			apiResult.setErrorCode("400");
			apiResult
					.setMessage(ResManager.loadKDString("请求参数中API名称：apiName为空，无法获取服务端的相应服务！",
							"RiccWebApi_1", "sys-ricc-common", new Object[0]));
			return apiResult;	
		} 
		RiccWebApiService apiService;
		try {
			// The cast requires the registered service class to extend RiccWebApiService and not
			// merely implement IWebApiService.
			apiService = (RiccWebApiService) ApiServiceFactory.getService(apiName.toString());
		} catch (RiccBizException e) {
			// the factory refuses a name it has no service for: that is the 404 below
			apiService = null;
		}
		if(apiService == null){
            apiResult.setData(ResManager.loadKDString("没有数据",
					"RiccWebApi_0", "sys-ricc-common", new Object[0]));
            apiResult.setSuccess(false);
            apiResult.setErrorCode("404");
            apiResult
                    .setMessage( MessageFormat.format(ResManager.loadKDString("请求参数中API名称：{0}没有找到相应服务，可能是未定义服务，或服务插件不存在，或服务实例化失败，请检查 API服务注册表！",
                    "RiccWebApi_2", "sys-ricc-common", new Object[0]), apiName));
            return apiResult;
		}
        // The full request map, apiName included, becomes the service's parameters.
        return apiService.service(params);
	}
}
