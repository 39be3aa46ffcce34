// Stand-in for the host platform's API (kd.bos.*): an open form on the server side. It holds the show
// parameter, the model, the page cache and the controls that metadata names, creates the plug-ins that
// metadata binds (and those the opener added), fires their events in the host's order, and prints
// what the form shows to the user.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.OperationRunner;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;

public class FormView implements IFormView {
	private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.form.control."};
	/**
	 * Static, so only one confirm waits across every form. A second showConfirm anywhere replaces
	 * the first, and answer calls back the view that asked last, with no per-page queue as a real
	 * client has.
	 */
	private static volatile Confirm pendingConfirm;

	protected FormShowParameter parameter;
	protected BillModel model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	protected final Map<String, Control> controls = new LinkedHashMap<>();
	protected final PageCache pageCache = new PageCache();
	protected final Map<String, Object> shown = new LinkedHashMap<>();
	protected Object returnData;
	protected boolean closed;
	protected boolean headless;
	/** The client actions of a server call on this page (batchInvokeAction), answered instead of shown. */
	protected List<Object> answers;

	/** The confirm the user has yet to answer. */
	public static final class Confirm {
		public final FormView view;
		public final ConfirmCallBackListener listener;
		public final MessageBoxOptions options;

		Confirm(FormView view, MessageBoxOptions options, ConfirmCallBackListener listener) {
			this.view = view;
			this.options = options;
			this.listener = listener;
		}
	}

	public FormView() {
	}

	public void setHeadless(boolean headless) {
		this.headless = headless;
	}

	public boolean isHeadless() {
		return headless;
	}

	/** The key under which metadata names this form's plug-ins. */
	protected String pluginKey() {
		return "form." + getFormId() + ".plugins";
	}

	/** The entity of this form's model. */
	public String getEntityId() {
		String entity = parameter.getFormConfig().getEntityTypeId();
		return entity != null ? entity : getFormId();
	}

	public String getFormId() {
		return parameter.getFormId();
	}

	/** Opens the form: plug-ins, controls and events in the host's order. False when refused. */
	public boolean open(FormShowParameter parameter) {
		this.parameter = parameter;
		if (parameter.getCaption() == null) {
			parameter.setCaption(Metadata.get("form." + getFormId() + ".name"));
		}
		List<String> classes = new ArrayList<>(Metadata.list(pluginKey()));
		for (String cls : parameter.getCustPlugins()) {
			if (!classes.contains(cls)) {
				classes.add(cls);
			}
		}
		for (String cls : classes) {
			AbstractFormPlugin p = (AbstractFormPlugin) TypesContainer.createInstance(cls);
			p.setView(this);
			plugins.add(p);
		}
		createControls();
		this.model = new BillModel(getFormId(), EntityMetadataCache.getDataEntityType(getEntityId()));
		model.setChangeListener(e -> {
			for (AbstractFormPlugin p : plugins()) {
				p.propertyChanged(e);
			}
		});
		for (AbstractFormPlugin p : plugins()) {
			p.initialize();
		}
		for (AbstractFormPlugin p : plugins()) {
			p.registerListener(new EventObject(this));
		}
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
		for (AbstractFormPlugin p : plugins()) {
			p.preOpenForm(pre);
			if (pre.isCancel()) {
				out("[refused] " + getFormId() + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
				return false;
			}
		}
		SessionManager.getCurrent().register(this);
		out("[form] " + getFormId() + " page=" + getPageId() + (parameter.getCustomParams().isEmpty() ? "" : " params=" + json(parameter.getCustomParams()))
				+ (parameter.getCustPlugins().isEmpty() ? "" : " plugins=" + parameter.getCustPlugins()));
		LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
		for (AbstractFormPlugin p : plugins()) {
			p.loadCustomControlMetas(metas);
		}
		loadData();
		for (Control c : controls.values()) {
			if (c instanceof kd.bos.form.field.MulBasedataEdit && model.getValue(c.getKey()) == null) {
				model.getDataEntity().set(c.getKey(), new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection());
			}
		}
		for (AbstractFormPlugin p : plugins()) {
			p.beforeBindData(new EventObject(this));
		}
		for (AbstractFormPlugin p : plugins()) {
			p.afterBindData(new EventObject(this));
		}
		return true;
	}

	/** New data (createNewData, afterCreateNewData); a bill with a pk loads it instead. */
	protected void loadData() {
		GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, (MainEntityType) model.getDataEntityType());
		for (AbstractFormPlugin p : plugins()) {
			p.getEntityType(typeArgs);
		}
		if (typeArgs.getNewEntityType() != null) {
			model.setDataEntity(new DynamicObject(typeArgs.getNewEntityType()));
			model.getDataEntity().set("id", 0L);
		}
		model.beginInit();
		Metadata.defaults(getFormId(), null).forEach(model::setValue);
		BizDataEventArgs biz = new BizDataEventArgs(this);
		for (AbstractFormPlugin p : plugins()) {
			p.createNewData(biz);
		}
		if (biz.getDataEntity() instanceof DynamicObject) {
			model.setDataEntity((DynamicObject) biz.getDataEntity());
		}
		model.endInit();
		for (AbstractFormPlugin p : plugins()) {
			p.afterCreateNewData(new EventObject(this));
		}
	}

	protected void createControls() {
		for (String spec : Metadata.list("form." + getFormId() + ".controls")) {
			String[] kv = spec.split(":");
			addControl(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "Control");
		}
	}

	protected Control addControl(String key, String type) {
		Control c = null;
		for (String pkg : CONTROL_PACKAGES) {
			try {
				c = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
				break;
			} catch (ReflectiveOperationException e) {
				// next package
			}
		}
		if (c == null) {
			throw new IllegalArgumentException("unknown control type " + type + " of " + key);
		}
		c.setKey(key);
		c.setView(this);
		controls.put(key, c);
		return c;
	}

	protected List<AbstractFormPlugin> plugins() {
		return new ArrayList<>(plugins);
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	public String getPageId() {
		return parameter.getPageId();
	}

	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	public IDataModel getModel() {
		return model;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	@SuppressWarnings("unchecked")
	public <T> T getControl(String key) {
		return (T) controls.get(key);
	}

	public IFormView getParentView() {
		return SessionManager.getCurrent().getView(parameter.getParentPageId());
	}

	public IFormView getMainView() {
		IFormView v = this;
		while (v.getParentView() != null && v.getParentView() != v) {
			v = v.getParentView();
		}
		return v;
	}

	public IFormView getView(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	/**
	 * Same as getView in this stub, so the view comes with its plug-ins. The platform's
	 * getViewNoPlugin returns the view without creating its plug-ins.
	 */
	public IFormView getViewNoPlugin(String pageId) {
		return SessionManager.getCurrent().getView(pageId);
	}

	public Object getService(Class<?> type) {
		if (type == IClientViewProxy.class) {
			// Unlike the platform's proxy, which sends these as client actions to the browser,
			// this stub only records them in shown. invokeControlMethod keeps its arguments only
			// as text.
			return new IClientViewProxy() {
				public void setEntryProperty(String key, String property, Object value) {
					shown.put(key + "." + property, value);
				}

				public void setFieldProperty(String key, String property, Object value) {
					shown.put(key + "." + property, value);
				}

				public void invokeControlMethod(String key, String method, Object... args) {
					shown.put(key + "." + method, java.util.Arrays.toString(args));
				}
			};
		}
		return null;
	}

	/** Opens a child form from this form, as the host does. */
	public void showForm(FormShowParameter child) {
		if (child.getParentPageId() == null) {
			child.setParentPageId(getPageId());
		}
		if (child.getRootPageId() == null || child.getRootPageId().equals(child.getPageId())) {
			child.setRootPageId(parameter.getRootPageId());
		}
		Forms.open(child);
	}

	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		for (AbstractFormPlugin p : plugins()) {
			p.beforeClosed(e);
		}
		if (e.isCancel()) {
			return;
		}
		closed = true;
		for (Control c : controls.values()) {
			if (c instanceof ProgressBar) {
				((ProgressBar) c).stop();
			}
		}
		SessionManager.getCurrent().remove(getPageId());
		out("[closed] " + getFormId() + (returnData == null ? "" : " returned " + json(returnData)));
		CloseCallBack callBack = parameter.getCloseCallBack();
		IFormView parent = getParentView();
		if (callBack != null && parent instanceof FormView) {
			((FormView) parent).closedCallBack(callBack, returnData);
		}
		if (parent instanceof FormView) {
			((FormView) parent).childClosed(this);
		}
	}

	/** A form opened from this one closed. */
	protected void childClosed(FormView child) {
	}

	/**
	 * A child form closed with this form's plug-in named in its close call-back; a class that is no
	 * plug-in of this form is created and called, as the host does.
	 */
	public void closedCallBack(CloseCallBack callBack, Object data) {
		Control picker = controls.get(callBack.getActionId());
		if (picker instanceof kd.bos.form.field.BasedataEdit && picker.getClass().getName().equals(callBack.getClassName())) {
			((kd.bos.form.field.BasedataEdit) picker).picked(data);
			return;
		}
		boolean heard = false;
		for (AbstractFormPlugin p : plugins()) {
			if (callBack.getClassName() == null || p.getClass().getName().equals(callBack.getClassName())) {
				p.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
				heard = true;
			}
		}
		if (!heard && callBack.getClassName() != null && ICloseCallBack.class.isAssignableFrom(TypesContainer.getOrRegister(callBack.getClassName()))) {
			ICloseCallBack other = (ICloseCallBack) TypesContainer.createInstance(callBack.getClassName());
			other.closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), data));
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void returnDataToParent(Object data) {
		returnData = data;
		out("[return] " + json(data));
	}

	/**
	 * Empty in this stub: the page is not brought to the front as the platform does.
	 */
	public void activate() {
	}

	/**
	 * Empty in this stub. The platform sends the given view's pending client actions along with
	 * this response.
	 */
	public void sendFormAction(IFormView view) {
	}

	/**
	 * Empty in this stub, as is the keyed overload below. Nothing is pushed to a client, whereas
	 * the platform sends the model's current values to the page.
	 */
	public void updateView() {
	}

	public void updateView(String key) {
	}

	public void updateControlMetadata(String key, Map<String, Object> meta) {
		shown.put(key + ".meta", meta);
	}

	public void setVisible(Boolean visible, String... keys) {
		for (String k : keys) {
			shown.put(k + ".visible", visible);
		}
	}

	public void setEnable(Boolean enable, String... keys) {
		for (String k : keys) {
			shown.put(k + ".enable", enable);
		}
	}

	public void setEnable(Boolean enable, int row, String... keys) {
		for (String k : keys) {
			shown.put(k + "[" + row + "].enable", enable);
		}
	}

	public void setStatus(OperationStatus status) {
		parameter.setStatus(status);
	}

	/** What the form shows beside its model: visibility, enabling, client properties. */
	public Map<String, Object> getShown() {
		return shown;
	}

	public OperationResult invokeOperation(String opKey) {
		return invokeOperation(opKey, OperateOption.create());
	}

	/** Runs an operation: beforeDoOperation, the server side, afterDoOperation. */
	public OperationResult invokeOperation(String opKey, OperateOption option) {
		// the host hands every operation to the plug-ins as an AbstractOperate
		FormOperate op = new AbstractOperate(opKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selection());
		for (AbstractFormPlugin p : plugins()) {
			p.beforeDoOperation(before);
			if (before.isCancel()) {
				if (before.getCancelMessage() != null) {
					out("[tip] " + before.getCancelMessage());
				}
				OperationResult cancelled = new OperationResult();
				cancelled.setSuccess(false);
				return cancelled;
			}
		}
		OperationResult result = OperationRunner.run(opKey, getEntityId(), operationData(), option);
		if (result.isSuccess() && "copy".equals(OperationRunner.type(getEntityId(), opKey))) {
			// a copy: the form goes on with new, unsaved data holding the same values
			model.setDataEntity(kd.bos.host.Store.copyAsNew(model.getDataEntity()));
		}
		StringBuilder msg = new StringBuilder("[op] ").append(opKey).append(result.isSuccess() ? " ok" : " failed");
		if (result.getMessage() != null) {
			msg.append(": ").append(result.getMessage());
		}
		for (ValidationErrorInfo err : result.getAllErrorInfo()) {
			msg.append(" | ").append(err.getMessage());
		}
		out(msg.toString());
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
		for (AbstractFormPlugin p : plugins()) {
			p.afterDoOperation(after);
		}
		return result;
	}

	/** The selected rows an operation acts on (lists). */
	protected ListSelectedRowCollection selection() {
		return null;
	}

	/** The objects an operation acts on: the model's object. */
	protected DynamicObject[] operationData() {
		return new DynamicObject[] {model.getDataEntity()};
	}

	/** The user clicks a control or a toolbar item of this form; a disabled or hidden one hears nothing. */
	public void click(String key) {
		if (Boolean.FALSE.equals(shown.get(key + ".enable")) || Boolean.FALSE.equals(shown.get(key + ".visible"))) {
			return;
		}
		Control c = controls.get(key);
		if (c != null && !(c instanceof Toolbar)) {
			c.click();
			return;
		}
		String opKey = Metadata.get("form." + getFormId() + ".item." + key);
		if (opKey == null) {
			opKey = key;
		}
		boolean done = true;
		for (Control bar : new ArrayList<>(controls.values())) {
			if (bar instanceof Toolbar) {
				done &= ((Toolbar) bar).itemClick(key, opKey);
			}
		}
		if (done && (Metadata.get("form." + getEntityId() + ".op." + opKey) != null || Metadata.get("form." + getEntityId() + ".op." + opKey + ".type") != null)) {
			invokeOperation(opKey);
		}
	}

	public void showMessage(String msg) {
		out("[message] " + msg);
	}

	public void showMessage(String msg, String detail, MessageTypes type) {
		out("[message] " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
	}

	public void showErrMessage(String msg, String detail) {
		out("[error] " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
	}

	public void showTipNotification(String msg) {
		out("[tip] " + msg);
	}

	/**
	 * The duration is ignored here. The platform keeps the tip shown for that many milliseconds.
	 */
	public void showTipNotification(String msg, int millis) {
		showTipNotification(msg);
	}

	public void showSuccessNotification(String msg) {
		out("[success] " + msg);
	}

	/**
	 * The duration is ignored here, as in showTipNotification.
	 */
	public void showSuccessNotification(String msg, int millis) {
		showSuccessNotification(msg);
	}

	public void showErrorNotification(String msg) {
		out("[error] " + msg);
	}

	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		pendingConfirm = new Confirm(this, options, listener);
		out("[confirm] " + msg + " (" + (listener == null ? "" : listener.getCallBackId()) + ")");
	}

	/**
	 * The confirm types are dropped here, so every confirm is shown the same way whatever types
	 * the caller asks for.
	 */
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
		showConfirm(msg, options, listener);
	}

	public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
		showConfirm(msg + (detail == null || detail.isEmpty() ? "" : " | " + detail), options, listener);
	}

	public static void clearConfirm() {
		pendingConfirm = null;
	}

	/** The user answers the open confirm. */
	public static boolean answer(boolean yes) {
		Confirm c = pendingConfirm;
		pendingConfirm = null;
		if (c == null) {
			return false;
		}
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(c.view, c.listener == null ? null : c.listener.getCallBackId(), yes ? MessageBoxResult.Yes : c.options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel);
		for (AbstractFormPlugin p : c.view.plugins()) {
			if (c.listener == null || c.listener.getPlugin() == null || c.listener.getPlugin() == p) {
				p.confirmCallBack(e);
			}
		}
		return true;
	}

	/**
	 * Empty in this stub, as is hideLoading. No loading mask is shown or hidden, unlike the
	 * platform.
	 */
	public void showLoading(LocaleString text) {
	}

	public void hideLoading() {
	}

	/** The browser downloads the file; a temp file is saved in the host's folder "download". */
	public void download(String url) {
		if (answers != null) {
			Map<String, Object> action = new LinkedHashMap<>();
			action.put("a", "download");
			action.put("p", java.util.Collections.singletonList(url));
			answers.add(action);
			return;
		}
		kd.bos.cache.tempfile.TempFileCacheDownloadable.Content c = ((kd.bos.cache.tempfile.DiskTempFileCache) kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()).get(url);
		if (c == null) {
			out("[download] " + url);
			return;
		}
		java.io.File file = new java.io.File(new java.io.File(Host.root(), "download"), c.getFilename());
		file.getParentFile().mkdirs();
		try (java.io.InputStream in = c.getInputStream()) {
			java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		out("[download] " + c.getFilename() + " saved as " + file);
	}

	/** Runs a server call on this page; returns the client actions it gave. */
	public List<Object> answer(Runnable call) {
		answers = new ArrayList<>();
		try {
			call.run();
			return answers;
		} finally {
			answers = null;
		}
	}

	protected void out(String line) {
		if (!headless) {
			Host.out(line);
		}
	}

	public static String json(Object o) {
		try {
			return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
		} catch (RuntimeException e) {
			return String.valueOf(o);
		}
	}

	/** A page's cache. */
	public static class PageCache implements IPageCache {
		private final Map<String, String> values = new java.util.concurrent.ConcurrentHashMap<>();

		public String get(String key) {
			return values.get(key);
		}

		public void put(String key, String value) {
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
		}

		public void put(Map<String, String> all) {
			for (Map.Entry<String, String> e : all.entrySet()) {
				put(e.getKey(), e.getValue());
			}
		}

		public void remove(String key) {
			values.remove(key);
		}

		public Map<String, String> getAll() {
			return new LinkedHashMap<>(values);
		}
	}
}
