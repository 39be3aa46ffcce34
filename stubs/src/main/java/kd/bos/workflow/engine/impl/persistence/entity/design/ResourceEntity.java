// Stand-in for the host platform's API (kd.bos.*): a workflow resource (a wf_resource record: data, the
// design as text).
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.DynamicObject;

public class ResourceEntity {
	private final DynamicObject record;

	public ResourceEntity(DynamicObject record) {
		this.record = record;
	}

	public String getData() {
		return record.getString("data");
	}
}
