// Stand-in for the host platform's API (kd.bos.*): rows a list export read.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterQueryOfExportEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final DynamicObject[] queryValues;

	public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
		super(source);
		this.queryValues = queryValues;
	}

	public DynamicObject[] getQueryValues() {
		return queryValues;
	}
}
