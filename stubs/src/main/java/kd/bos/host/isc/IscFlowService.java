// Stand-in for the host platform: the integration product's service-flow instances (isc_sf_proc_inst).
// An instance's state holds its output variables (a JSON object in the instance's field output).
package kd.bos.host.isc;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;

public class IscFlowService {
	public Map<String, Object> getState(Object instanceId) {
		DynamicObject instance = Store.load("isc_sf_proc_inst", instanceId);
		if (instance == null) {
			throw new KDBizException("no service-flow instance " + instanceId);
		}
		String output = instance.getString("output");
		Map<String, Object> state = new HashMap<>(2);
		state.put("output", output == null || output.isEmpty() ? new HashMap<>() : JSON.parseObject(output));
		return state;
	}
}
