// Stand-in for the host platform's API (kd.bos.*): the object-relational mapper's factory.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class ORM {
	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entity) {
		return Store.newObject(entity);
	}
}
