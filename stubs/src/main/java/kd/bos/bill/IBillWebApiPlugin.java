// Stand-in for the host platform's API (kd.bos.*): a web API plug-in, called with the request's body.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
	ApiResult doCustomService(Map<String, Object> params);
}
