// Stand-in for the host platform's API (kd.bos.*): an entry; its rows have their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
	private DynamicObjectType itemType;

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public void setItemType(DynamicObjectType itemType) {
		this.itemType = itemType;
	}
}
