// Stand-in for the host platform's API (kd.bos.*): a deployed process version (a wf_processdefinition
// record: key, name, entrabill, type, version, resourceid).
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.dataentity.entity.DynamicObject;

public class ProcessDefinitionEntity {
	private final DynamicObject record;

	public ProcessDefinitionEntity(DynamicObject record) {
		this.record = record;
	}

	public Long getResourceId() {
		return record.getLong("resourceid");
	}

	public String getType() {
		return record.getString("type");
	}
}
