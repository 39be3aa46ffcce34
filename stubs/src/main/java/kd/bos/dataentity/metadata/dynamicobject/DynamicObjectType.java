// Stand-in for the host platform's API (kd.bos.*): a schemaless entity type, named after the entity,
// that learns its properties from the values set on its objects.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public class DynamicObjectType {
	private String name;
	private LocaleString displayName;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LocaleString getDisplayName() {
		return displayName != null ? displayName : new LocaleString(name);
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	public Object createInstance() {
		return new DynamicObject(this);
	}

	/** The type of the rows of entry {@code key}, made on first use. */
	public synchronized DynamicObjectType entryType(String key) {
		IDataEntityProperty p = properties.get(key);
		if (p instanceof EntryProp) {
			return ((EntryProp) p).getDynamicCollectionItemPropertyType();
		}
		EntryProp prop = this instanceof EntryType ? new SubEntryProp() : new EntryProp();
		prop.setName(key);
		prop.setItemType(new EntryType(key));
		replace(p, prop);
		return prop.getDynamicCollectionItemPropertyType();
	}

	/** Learns (or refines) the property {@code key} from a value set on an object of this type. */
	public synchronized void learn(String key, Object value) {
		IDataEntityProperty p = properties.get(key);
		if (p != null && (value == null || !(p instanceof TextProp) || value instanceof String)) {
			return;
		}
		DynamicProperty prop;
		if (value instanceof MulBasedataDynamicObjectCollection) {
			MulBasedataProp mp = new MulBasedataProp();
			mp.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
			prop = mp;
		} else if (value instanceof DynamicObjectCollection) {
			EntryProp ep = this instanceof EntryType ? new SubEntryProp() : new EntryProp();
			ep.setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
			prop = ep;
		} else if (value instanceof DynamicObject) {
			BasedataProp bp = new BasedataProp();
			bp.setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
			prop = bp;
		} else if (value instanceof Boolean) {
			prop = new BooleanProp();
		} else if (value instanceof Date) {
			prop = new DateProp();
		} else if (value instanceof BigDecimal) {
			prop = new DecimalProp();
		} else if (value instanceof Long) {
			prop = new LongProp();
		} else {
			prop = new TextProp();
		}
		prop.setName(key);
		replace(p, prop);
	}

	private void replace(IDataEntityProperty old, IDataEntityProperty prop) {
		int i = old == null ? -1 : properties.indexOf(old);
		if (i < 0) {
			properties.add(prop);
		} else {
			properties.set(i, prop);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
