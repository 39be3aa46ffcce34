// Stand-in for the host platform's API (kd.bos.*): the platform's service implementations by type. The
// class is named in metadata (service.<type>=<class>), or found by convention in the type's package
// (<Name>Impl, a leading "I" of the type's name dropped), or is the type itself when it is a class.
package kd.bos.service;

import java.lang.reflect.Modifier;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Metadata;

public final class ServiceFactory {
	private ServiceFactory() {
	}

	public static <T> T getService(Class<T> type) {
		String impl = Metadata.get("service." + type.getName());
		if (impl == null) {
			String name = type.getSimpleName();
			if (name.length() > 1 && name.charAt(0) == 'I' && Character.isUpperCase(name.charAt(1))) {
				name = name.substring(1);
			}
			impl = type.getPackage().getName() + "." + name + "Impl";
			try {
				TypesContainer.getOrRegister(impl);
			} catch (IllegalArgumentException e) {
				if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
					throw new KDException(e, new ErrorCode("service.none", "no implementation of " + type.getName()));
				}
				impl = type.getName();
			}
		}
		return type.cast(TypesContainer.getOrRegisterSingletonInstance(impl));
	}
}
