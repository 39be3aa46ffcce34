// Stand-in for the host platform's API (kd.bos.*): entry operations of a model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEntryOperate {
	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryRowCount(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int createNewEntryRow(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	void deleteEntryData(String entryKey);

	void deleteEntryRow(String entryKey, int row);
}
