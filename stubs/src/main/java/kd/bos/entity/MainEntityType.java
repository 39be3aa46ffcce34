// Stand-in for the host platform's API (kd.bos.*): the type of an entity's root objects; its app comes
// from metadata (form.<id>.app).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Metadata;

public class MainEntityType extends DynamicObjectType implements Cloneable {
	public MainEntityType(String name) {
		super(name);
	}

	public String getAppId() {
		return Metadata.get("form." + getName() + ".app");
	}

	/** The entity's types by name: itself and the types of its entries. */
	public Map<String, DynamicObjectType> getAllEntities() {
		Map<String, DynamicObjectType> all = new LinkedHashMap<>();
		all.put(getName(), this);
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof EntryProp) {
				all.put(p.getName(), ((EntryProp) p).getDynamicCollectionItemPropertyType());
			}
		}
		return all;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		MainEntityType copy = new MainEntityType(getName());
		copy.setDisplayName(getDisplayName());
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof EntryProp) {
				EntryProp ep = new EntryProp();
				ep.setName(p.getName());
				EntryType rows = new EntryType(p.getName());
				rows.getProperties().addAll(((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties());
				ep.setItemType(rows);
				copy.getProperties().add(ep);
			} else {
				copy.getProperties().add(p);
			}
		}
		return copy;
	}
}
