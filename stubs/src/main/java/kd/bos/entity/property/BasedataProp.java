// Stand-in for the host platform's API (kd.bos.*): a reference to base data; its number field is
// "number".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public String getNumberProp() {
		return "number";
	}

	public IDataEntityProperty getNumbProp() {
		return null;
	}
}
