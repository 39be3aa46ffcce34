// Stand-in for the host platform's API (kd.bos.*): the kinds of process model (a record's "type" holds
// the name).
package kd.bos.workflow.engine.impl.persistence.entity.design;

public enum ModelType {
	BizFlow
}
