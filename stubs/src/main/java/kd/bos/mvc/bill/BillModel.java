// Stand-in for the host platform's API (kd.bos.*): the model of a form or bill.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.host.Store;

public class BillModel extends AbstractFormDataModel {
	public BillModel(String formId, DynamicObjectType type) {
		super(formId, type);
	}

	public Object getPKValue() {
		return dataEntity.getPkValue();
	}

	/** Loads the stored object with the id into the model; false when there is none. */
	public boolean load(Object pk) {
		DynamicObject stored = Store.load(getDataEntityType().getName(), pk);
		if (stored == null) {
			return false;
		}
		dataEntity = stored;
		setDataChanged(false);
		return true;
	}
}
