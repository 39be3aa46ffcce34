// Stand-in for the host platform's API (kd.bos.*): the rows of a multi-select base data field.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection() {
		super(new DynamicObjectType("mulbasedata"), null);
	}

	public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
		super(type, parent);
	}
}
