// Stand-in for the host platform's API (kd.bos.*): a plug-in may give a new form its data.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private Object dataEntity;

	public BizDataEventArgs(Object source) {
		super(source);
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
	}
}
