// Stand-in for the host platform's API (kd.bos.*): the nodes an imported process adds to, and removes
// from, the latest deployed version.
package kd.bos.workflow.engine.impl.scheme.model;

import java.util.List;

public class ProcessDiffResult {
	private final List<String> added;
	private final List<String> removed;

	public ProcessDiffResult(List<String> added, List<String> removed) {
		this.added = added;
		this.removed = removed;
	}

	@Override
	public String toString() {
		return "added " + added + ", removed " + removed;
	}
}
