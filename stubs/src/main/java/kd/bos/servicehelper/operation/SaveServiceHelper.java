// Stand-in for the host platform's API (kd.bos.*): saves to the store, or runs the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationRunner;
import kd.bos.host.Store;

/**
 * The type argument is ignored, and each object is saved directly. Only saveOperate runs the save
 * operation.
 */
public final class SaveServiceHelper {
	private SaveServiceHelper() {
	}

	public static Object[] save(DynamicObject[] objects) {
		for (DynamicObject o : objects) {
			Store.save(o);
		}
		return objects;
	}

	public static Object[] save(DynamicObjectType type, Object[] objects) {
		for (Object o : objects) {
			Store.save((DynamicObject) o);
		}
		return objects;
	}

	public static void update(DynamicObject[] objects) {
		save(objects);
	}

	public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
		return OperationRunner.run("save", entity, objects, option);
	}
}
