// Stand-in for the host platform's API (kd.bos.*): the workflow module's services by type.
package kd.bos.workflow.service.impl;

public final class ServiceFactory {
	private ServiceFactory() {
	}

	public static <T> T getService(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no workflow service " + type.getName(), e);
		}
	}
}
