// Stand-in for the host platform's API (kd.bos.*): a form's model over one DynamicObject of the
// form's entity. setValue fires propertyChanged on the form's plug-ins (not between beginInit and
// endInit); a value set on a field that metadata names a reference (form.<id>.ref.<field>=<entity>),
// or that holds base data, is loaded from the store by its id; a JSON value is kept as its text. A new
// entry row takes the defaults of its fields (form.<id>.default.<field> where .entry.<field> names it).
package kd.bos.entity.datamodel;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {
	protected final String formId;
	protected DynamicObject dataEntity;
	private int initLevel;
	private boolean dataChanged;
	private ChangeListener listener;
	private int currentRow;

	/** Who hears the model change (the form's view). */
	public interface ChangeListener {
		void propertyChanged(PropertyChangedArgs e);
	}

	protected AbstractFormDataModel(String formId, DynamicObjectType type) {
		this.formId = formId;
		this.dataEntity = new DynamicObject(type);
		dataEntity.set("id", 0L);
	}

	public void setChangeListener(ChangeListener listener) {
		this.listener = listener;
	}

	public void setDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	/**
	 * The flag is ignored in this stub and the whole object is always returned. The platform's
	 * model uses it to decide whether entry rows are included.
	 */
	public DynamicObject getDataEntity(boolean includeEntry) {
		return dataEntity;
	}

	public DynamicObjectType getDataEntityType() {
		return dataEntity.getDataEntityType();
	}

	/** A header field's value, or an entry field's on the entry's current row (the last row set or added). */
	public Object getValue(String key) {
		DynamicObject r = dataEntity.values().containsKey(key) ? null : row(key, currentRow);
		return r != null && r.getDataEntityType().getProperty(key) != null ? r.get(key) : dataEntity.get(key);
	}

	public Object getValue(String key, int row) {
		DynamicObject r = row(key, row);
		return r == null ? null : r.get(key);
	}

	public void setValue(String key, Object value) {
		Object old = dataEntity.get(key);
		Object v = reference(dataEntity, key, value);
		dataEntity.set(key, v);
		changed(key, -1, dataEntity, old, v);
	}

	public void setValue(String key, Object value, int row) {
		DynamicObject r = row(key, row);
		if (r == null) {
			throw new IndexOutOfBoundsException("no row " + row + " holds field " + key);
		}
		currentRow = row;
		Object old = r.get(key);
		Object v = reference(r, key, value);
		r.set(key, v);
		changed(key, row, r, old, v);
	}

	/** Sets a base data field of an entry row to the stored record with that number (none: empty). */
	public void setItemValueByNumber(String key, String number, int row) {
		DynamicObject r = row(key, row);
		String entity = r == null ? null : refEntity(r, key);
		List<DynamicObject> found = entity == null ? Collections.emptyList()
				: Store.query(entity, new QFilter[] {new QFilter("number", "=", number)});
		setValue(key, found.isEmpty() ? null : found.get(0), row);
	}

	private void changed(String key, int row, DynamicObject owner, Object old, Object value) {
		dataChanged = true;
		if (initLevel == 0 && listener != null) {
			IDataEntityProperty p = owner.getDataEntityType().getProperty(key);
			if (p == null) {
				DynamicProperty dp = new DynamicProperty();
				dp.setName(key);
				p = dp;
			}
			listener.propertyChanged(new PropertyChangedArgs(this, p, new ChangeData[] {new ChangeData(row, owner, old, value)}));
		}
	}

	private Object reference(DynamicObject owner, String key, Object value) {
		if (value == null || value instanceof DynamicObject || value instanceof DynamicObjectCollection || "".equals(value)) {
			return "".equals(value) && refEntity(owner, key) != null ? null : value;
		}
		String entity = refEntity(owner, key);
		if (entity == null) {
			// a field holds JSON as its text
			return value instanceof com.alibaba.fastjson.JSON ? value.toString() : value;
		}
		DynamicObject ref = Store.load(entity, value);
		if (ref == null) {
			ref = Store.newObject(entity);
			ref.set("id", value);
		}
		return ref;
	}

	private String refEntity(DynamicObject owner, String key) {
		String entity = Metadata.get("form." + formId + ".ref." + key);
		IDataEntityProperty p = owner.getDataEntityType().getProperty(key);
		if (entity == null && p instanceof BasedataProp) {
			entity = ((BasedataProp) p).getBaseEntityId();
		}
		return entity;
	}

	/** The entry row that holds {@code key}: an entry whose rows know the field, else the only entry. */
	protected DynamicObject row(String key, int row) {
		DynamicObjectCollection only = null;
		int entries = 0;
		for (Object v : dataEntity.values().values()) {
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				entries++;
				only = rows;
				if (rows.getDynamicObjectType().getProperty(key) != null) {
					return row >= 0 && row < rows.size() ? rows.get(row) : null;
				}
			}
		}
		String entry = Metadata.get("form." + formId + ".entry." + key);
		if (entry != null) {
			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
			return row >= 0 && row < rows.size() ? rows.get(row) : null;
		}
		return entries == 1 && row >= 0 && row < only.size() ? only.get(row) : null;
	}

	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return dataEntity.getDynamicObjectCollection(entryKey);
	}

	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	/** A new entry row, with the defaults of its entry's fields (form.<id>.default.<field>). */
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = rows.addNew();
		Metadata.defaults(formId, entryKey).forEach(row::set);
		dataChanged = true;
		currentRow = rows.size() - 1;
		return currentRow;
	}

	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
		int[] rows = new int[setter.getRows().size()];
		int i = 0;
		for (Object[] values : setter.getRows()) {
			int row = createNewEntryRow(entryKey);
			DynamicObject r = getEntryRowEntity(entryKey, row);
			for (int f = 0; f < setter.getFields().length && f < values.length; f++) {
				r.set(setter.getFields()[f], reference(r, setter.getFields()[f], values[f]));
			}
			rows[i++] = row;
		}
		return rows;
	}

	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		dataChanged = true;
	}

	public void deleteEntryRow(String entryKey, int row) {
		getEntryEntity(entryKey).remove(row);
		dataChanged = true;
	}

	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	public boolean getDataChanged() {
		return dataChanged;
	}

	public void beginInit() {
		initLevel++;
	}

	public void endInit() {
		initLevel = Math.max(0, initLevel - 1);
	}

	/**
	 * This does nothing in this stub. The platform's model writes its data to the page cache here.
	 */
	public void updateCache() {
	}
}
