// Stand-in for the host platform's API (kd.bos.*): a data object under validation.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final int index;

	public ExtendedDataEntity(DynamicObject dataEntity, int index) {
		this.dataEntity = dataEntity;
		this.index = index;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return index;
	}

	public Object getValue(String key) {
		return dataEntity.get(key);
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
