// Stand-in for the host platform's API (kd.bos.*): an app's dispatcher of remote calls to the services
// of a service factory class.
package kd.bos.service;

public interface DispatchService {
	Object invoke(String factoryClassName, String serviceName, String methodName, Object... args);
}
