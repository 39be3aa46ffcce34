// Stand-in for the host platform's API (kd.bos.*): a form's configuration, from metadata.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;
import kd.bos.host.Metadata;

public class FormConfig implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId;
	private String entityTypeId;
	private ShowType showType = ShowType.MainNewTabPage;

	public FormConfig() {
	}

	/** A layout names its entity with form.<id>.entity; any other form is its own entity. */
	public FormConfig(String formId) {
		this.formId = formId;
		String entity = Metadata.get("form." + formId + ".entity");
		this.entityTypeId = entity != null ? entity : formId;
	}

	public String getFormId() {
		return formId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getAppId() {
		return Metadata.get("form." + formId + ".app");
	}

	public String getBizAppNumber() {
		return getAppId();
	}

	public ShowType getShowType() {
		return showType;
	}

	public String getListFormId() {
		String list = Metadata.get("form." + formId + ".listform");
		return list != null ? list : "bos_list";
	}

	public List<Plugin> getPlugins() {
		List<Plugin> out = new ArrayList<>();
		for (String cls : Metadata.list("form." + formId + ".plugins")) {
			out.add(new Plugin(cls));
		}
		return out;
	}
}
