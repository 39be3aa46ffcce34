// Stand-in for the host platform's API (kd.bos.*): an entity's operations.
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public class Operations {
	private final List<Map<String, Object>> operations;

	public Operations(List<Map<String, Object>> operations) {
		this.operations = operations;
	}

	/** The key of the entity's save operation. */
	public String getSave() {
		for (Map<String, Object> op : operations) {
			if ("save".equals(op.get("type"))) {
				return (String) op.get("key");
			}
		}
		return "save";
	}

	public List<Map<String, Object>> getOperations() {
		return operations;
	}
}
