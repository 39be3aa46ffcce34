// Stand-in for the host platform's API (kd.bos.*): deletes from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
	private DeleteServiceHelper() {
	}

	public static int delete(String entity, QFilter[] filters) {
		int n = 0;
		for (DynamicObject o : Store.query(entity, filters)) {
			if (Store.delete(entity, o.getPkValue())) {
				n++;
			}
		}
		return n;
	}
}
