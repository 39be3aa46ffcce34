// Stand-in for the host platform's API (kd.bos.*): classes and singletons by class name.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TypesContainer {
	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	public static Class<?> getOrRegister(String className) {
		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader() : TypesContainer.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class not found: " + className, e);
		}
	}

	public static Object createInstance(String className) {
		try {
			return getOrRegister(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T getOrRegisterSingletonInstance(String className) {
		return (T) SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
	}
}
