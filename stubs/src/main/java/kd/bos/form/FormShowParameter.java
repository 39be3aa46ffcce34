// Stand-in for the host platform's API (kd.bos.*): what a form is opened with.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId;
	private String appId;
	private String serviceAppId;
	private String caption;
	private String pageId = UUID.randomUUID().toString().replace("-", "");
	private String parentPageId;
	private String rootPageId;
	private boolean showTitle = true;
	private OperationStatus status = OperationStatus.ADDNEW;
	private OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private Map<String, Object> customParams = new HashMap<>();
	private Map<String, Object> clientParams = new HashMap<>();
	private List<String> custPlugins = new ArrayList<>();
	private FormConfig formConfig;

	public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId((String) params.get("formId"));
		return p;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceAppId() {
		return serviceAppId != null ? serviceAppId : appId;
	}

	public void setServiceAppId(String serviceAppId) {
		this.serviceAppId = serviceAppId;
	}

	public String getCheckRightAppId() {
		return getServiceAppId();
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId != null ? rootPageId : pageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParams(Map<String, Object> customParams) {
		this.customParams = customParams == null ? new HashMap<>() : customParams;
	}

	@SuppressWarnings("unchecked")
	public <T> T getCustomParam(String key) {
		return (T) customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	public void setClientParam(String key, Object value) {
		clientParams.put(key, value);
	}

	public Map<String, Object> getClientParams() {
		return clientParams;
	}

	public void addCustPlugin(String className) {
		custPlugins.add(className);
	}

	public List<String> getCustPlugins() {
		return custPlugins;
	}

	public FormConfig getFormConfig() {
		return formConfig != null ? formConfig : new FormConfig(formId);
	}

	public void setFormConfig(FormConfig formConfig) {
		this.formConfig = formConfig;
	}

	public FormShowParameter getShowParameter() {
		return this;
	}
}
