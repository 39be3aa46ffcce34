// Stand-in for the host platform's API (kd.bos.*): how an imported process scheme is applied: CREATE a new
// version, or DONOTHING.
package kd.bos.workflow.engine.impl.scheme.enumeration;

public enum ImportType {
	CREATE, DONOTHING;

	public static ImportType getImportType(String name) {
		return valueOf(name);
	}
}
