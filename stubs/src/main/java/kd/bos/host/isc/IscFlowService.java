// Stand-in for the host platform: the integration product's service flows. Starting the released flow of
// a number keeps what it is given as an instance (isc_sf_proc_inst: flow, number, input, status) and
// answers its id; no flow runs here. An instance's state holds its output variables (a JSON object in
// the instance's field output).
package kd.bos.host.isc;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IscFlowService {
	public Long start(String number) {
		return start(number, Collections.emptyList());
	}

	public Long start(String number, List<Map<String, Object>> values) {
		List<DynamicObject> released = Store.query("isc_service_flow_r", new QFilter("number", "=", number).toArray());
		if (released.isEmpty()) {
			throw new KDBizException("no released service flow " + number);
		}
		Rows.sort(released, "createtime desc, version desc");
		DynamicObject instance = Store.newObject("isc_sf_proc_inst");
		instance.set("flow", released.get(0));
		instance.set("number", number);
		instance.set("input", JSON.toJSONString(values));
		instance.set("status", "started");
		Store.save(instance);
		Host.out("[isc] service flow " + number + " started: instance " + instance.getPkValue());
		return (Long) instance.getPkValue();
	}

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
