/*
 * Sets the contract that the factory casts every instance to: one call that takes the request
 * parameter map and returns an ApiResult.
 */
package kd.sys.ricc.common.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IWebApiService {

	ApiResult service(Map<String, Object> param);

}
