// Stand-in for the host platform: the integration product's operation release on service flows
// (isc_service_flow): the flow becomes enabled and a released version (isc_service_flow_r) of it is kept.
package kd.bos.host.isc;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class IscReleaseOp extends IscEnableOp {
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		for (DynamicObject flow : e.getDataEntities()) {
			DynamicObject released = Store.newObject("isc_service_flow_r");
			for (Map.Entry<String, Object> field : flow.values().entrySet()) {
				if (!"id".equals(field.getKey())) {
					released.set(field.getKey(), field.getValue());
				}
			}
			released.set("flow", flow.getPkValue());
			released.set("version", Store.query("isc_service_flow_r", new QFilter("flow", "=", flow.getPkValue()).toArray()).size() + 1L);
			released.set("createtime", new Date());
			Store.save(released);
		}
	}
}
