// Stand-in for the host platform's API (kd.bos.*): refuses an imported process whose key is stored with
// another type (among wf_processdefinition records for a scheme, wf_model records for a design).
package kd.bos.workflow.engine.impl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class ImportExportProcessUtil {
	private ImportExportProcessUtil() {
	}

	public static void checkProcessTypeConsistent(String key, String type, boolean isProcessDefinition) {
		String entity = isProcessDefinition ? "wf_processdefinition" : "wf_model";
		for (DynamicObject stored : Store.query(entity, new QFilter[] {new QFilter("key", "=", key)})) {
			String storedType = stored.getString("type");
			if (storedType != null && !storedType.equals(type)) {
				throw new KDBizException(String.format("Process %s exists with type %s; the imported one is %s.", key,
						storedType, type));
			}
		}
	}
}
