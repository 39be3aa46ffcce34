// Stand-in for the host platform: the integration product's data copy (isc_data_copy_trigger). Starting a
// trigger keeps what it is given as an execution (isc_data_copy_execution: number, data_copy_trigger,
// params) and answers {success, msg, execution_number}; no data is copied here.
package kd.bos.host.isc;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ISCDataCopyService {
	public Map<String, Object> start(String number, Map<String, Object> params, Object context) {
		Map<String, Object> result = new HashMap<>(3);
		DynamicObject trigger = null;
		for (DynamicObject t : Store.query("isc_data_copy_trigger", new QFilter("number", "=", number).toArray())) {
			trigger = t;
		}
		if (trigger == null) {
			result.put("success", false);
			result.put("msg", "no data copy trigger " + number);
			return result;
		}
		DynamicObject execution = Store.newObject("isc_data_copy_execution");
		execution.set("data_copy_trigger", trigger);
		execution.set("params", JSON.toJSONString(params));
		execution.set("status", "started");
		Store.save(execution);
		execution.set("number", number + "-" + execution.getPkValue());
		Store.save(execution);
		Host.out("[isc] data copy " + number + " started: " + execution.getString("number"));
		result.put("success", true);
		result.put("msg", "started " + execution.getString("number"));
		result.put("execution_number", execution.getString("number"));
		return result;
	}
}
