// Stand-in for the host platform's API (kd.bos.*): runs an entity's operation on stored objects.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationRunner;
import kd.bos.host.Store;

/**
 * Operations run in this process through OperationRunner, and keys with no stored object are
 * dropped first.
 */
public final class OperationServiceHelper {
	private OperationServiceHelper() {
	}

	public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject o = Store.load(entity, pk);
			if (o != null) {
				rows.add(o);
			}
		}
		return OperationRunner.run(opKey, entity, rows.toArray(new DynamicObject[0]), option);
	}

	public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objects, OperateOption option) {
		return OperationRunner.run(opKey, entity, objects, option);
	}
}
