// Stand-in for the host platform's API (kd.bos.*): the data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel extends IEntryOperate {
	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	void setItemValueByNumber(String key, String number, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	DynamicObjectType getDataEntityType();

	void setDataChanged(boolean changed);

	boolean getDataChanged();

	void beginInit();

	void endInit();

	void updateCache();
}
