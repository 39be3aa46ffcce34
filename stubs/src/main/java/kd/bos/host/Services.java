// Stand-in for the host platform: calls micro-services and platform services. An app's micro-services
// come from the service factory class named in metadata (app.<app>.servicefactory, a static
// getService(String)); a method is found by name, arity and argument types. The platform services that
// the project calls are FormService (getAppId from metadata form.<id>.app, batchInvokeAction on
// server-side pages) and importService (see ImportService).
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.Forms;

public final class Services {
	private Services() {
	}

	/**
	 * A service by name: the class that metadata names (service.<name>=<class>), else the service of that
	 * name from an app's service factory (as the upgrade framework finds an app's upgrade services), else
	 * the class of that name.
	 */
	public static Object lookup(String name) {
		String cls = Metadata.get("service." + name);
		for (String key : Metadata.keys("app.")) {
			if (cls == null && key.endsWith(".servicefactory")) {
				try {
					return TypesContainer.getOrRegister(Metadata.get("app." + key)).getMethod("getService", String.class).invoke(null, name);
				} catch (ReflectiveOperationException e) {
					// not a service of this app
				}
			}
		}
		return TypesContainer.getOrRegisterSingletonInstance(cls != null ? cls : name);
	}

	/** The service factory class of an app, from metadata; null when the app has none. */
	public static String factoryOf(String app) {
		return app == null ? null : Metadata.get("app." + app + ".servicefactory");
	}

	/** Calls {@code method} on {@code service} of the app's service factory. */
	public static Object invokeApp(String app, String service, String method, Object... args) {
		String factory = factoryOf(app);
		if (factory == null) {
			throw new KDException(new ErrorCode("service.noapp", "no service factory for app " + app));
		}
		return invoke(factory, service, method, args);
	}

	/** Calls {@code method} on the service that the factory class's static getService(String) gives. */
	public static Object invoke(String factoryClass, String service, String method, Object... args) {
		Object target;
		try {
			Method getService = TypesContainer.getOrRegister(factoryClass).getMethod("getService", String.class);
			target = getService.invoke(null, service);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new KDException(e, new ErrorCode("service.factory", factoryClass + " gives no getService(String): " + e));
		}
		if (target == null) {
			throw new KDException(new ErrorCode("service.none", "no service " + service + " in " + factoryClass));
		}
		return call(target, method, args);
	}

	/** Calls the public method of that name whose parameters take the arguments. */
	public static Object call(Object target, String method, Object... args) {
		Object[] a = args == null ? new Object[0] : args;
		Method found = null;
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == a.length && accepts(m.getParameterTypes(), a)) {
				found = m;
				break;
			}
		}
		if (found == null) {
			throw new KDException(new ErrorCode("service.nomethod", "no method " + method + " with " + a.length
					+ " arguments in " + target.getClass().getName()));
		}
		try {
			found.setAccessible(true);
			return found.invoke(Modifier.isStatic(found.getModifiers()) ? null : target, a);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (IllegalAccessException e) {
			throw new KDException(e, new ErrorCode("service.access", e.toString()));
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> p) {
		if (p == int.class) {
			return Integer.class;
		}
		if (p == long.class) {
			return Long.class;
		}
		if (p == boolean.class) {
			return Boolean.class;
		}
		if (p == double.class) {
			return Double.class;
		}
		if (p == float.class) {
			return Float.class;
		}
		if (p == short.class) {
			return Short.class;
		}
		if (p == byte.class) {
			return Byte.class;
		}
		return Character.class;
	}

	private static RuntimeException unwrap(InvocationTargetException e) {
		Throwable cause = e.getCause();
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return new KDException(cause, new ErrorCode("service.error", String.valueOf(cause)));
	}

	/** A platform service of this host. */
	public static Object platform(String service, String method, Object... args) {
		if ("FormService".equals(service) && "getAppId".equals(method)) {
			return Metadata.get("form." + args[0] + ".app");
		}
		if ("FormService".equals(service) && "batchInvokeAction".equals(method)) {
			return batchInvokeAction((String) args[0], (String) args[1]);
		}
		if ("importService".equals(service) && "startImport".equals(method)) {
			return ImportService.startImport((String) args[0], String.valueOf(args[1]));
		}
		throw new KDException(new ErrorCode("service.platform", "no platform service " + service + "." + method));
	}

	/**
	 * Runs the client actions (JSON array of {key, methodName, args}) on a server-side page: loadData
	 * opens, headless, the form registered for that page id; click clicks a control and answers the
	 * downloads it gives; itemClick clicks a toolbar item, or closes the page for the close item.
	 * Returns the actions' answers as JSON.
	 */
	private static String batchInvokeAction(String pageId, String actionsJson) {
		List<Object> answers = new ArrayList<>();
		for (Object o : JSONArray.parseArray(actionsJson)) {
			JSONObject action = (JSONObject) o;
			String name = action.getString("methodName");
			JSONArray args = action.getJSONArray("args");
			IFormView view = SessionManager.getCurrent().getView(pageId);
			if ("loadData".equals(name)) {
				FormShowParameter param = SessionManager.getCurrent().takeConfig(pageId);
				if (param != null && view == null) {
					FormView created = Forms.create(param);
					created.setHeadless(true);
					created.open(param);
				}
				JSONObject page = new JSONObject();
				page.put("pageId", pageId);
				JSONObject answer = new JSONObject();
				answer.put("a", "loadData");
				answer.put("p", new JSONArray(Collections.singletonList(page)));
				answers.add(answer);
			} else if (view instanceof FormView && "click".equals(name)) {
				answers.addAll(((FormView) view).answer(() -> ((FormView) view).click(action.getString("key"))));
			} else if (view instanceof FormView && "itemClick".equals(name) && args != null && !args.isEmpty()) {
				if ("close".equals(args.size() > 1 ? args.getString(1) : null) || "tblclose".equals(args.getString(0))) {
					view.close();
				} else {
					((FormView) view).click(args.getString(0));
				}
			}
		}
		return JSON.toJSONString(answers);
	}
}
