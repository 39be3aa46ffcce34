// Stand-in for the host platform's API (kd.bos.*): the type of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
	public EntryType(String name) {
		super(name);
	}

	public void registerSimpleProperty(IDataEntityProperty property) {
		if (getProperties().get(property.getName()) == null) {
			getProperties().add(property);
		}
	}
}
