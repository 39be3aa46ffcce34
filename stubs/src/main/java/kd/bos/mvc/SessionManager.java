// Stand-in for the host platform's API (kd.bos.*): the open pages of this session, by page id.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

public final class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();
	private final Map<String, FormView> views = new LinkedHashMap<>();
	private final Map<String, FormShowParameter> configs = new LinkedHashMap<>();

	private SessionManager() {
	}

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public synchronized void register(FormView view) {
		views.put(view.getPageId(), view);
	}

	public synchronized void remove(String pageId) {
		views.remove(pageId);
	}

	public synchronized IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}

	public IFormView getViewNoPlugin(String pageId) {
		return getView(pageId);
	}

	public IPageCache getPageCache(String pageId) {
		IFormView v = getView(pageId);
		return v == null ? null : v.getPageCache();
	}

	/** The open forms, oldest first. */
	public synchronized List<FormView> views() {
		return new ArrayList<>(views.values());
	}

	/** A form's show parameter kept until the form is loaded (FormConfigFactory, FormService). */
	public synchronized void putConfig(FormShowParameter parameter) {
		configs.put(parameter.getPageId(), parameter);
	}

	public synchronized FormShowParameter takeConfig(String pageId) {
		return configs.remove(pageId);
	}

	public synchronized void clear() {
		views.clear();
		configs.clear();
	}
}
