// Stand-in for the host platform: the integration product's operation enable on its schemes
// (metadata form.<scheme>.op.enable): the schemes become enabled.
package kd.bos.host.isc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class IscEnableOp extends AbstractOperationServicePlugIn {
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		for (DynamicObject scheme : e.getDataEntities()) {
			scheme.set("enable", "1");
		}
	}
}
