// Stand-in for the host platform's API (kd.bos.*): the design-time description of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
	private String id;
	private String key;
	private LocaleString name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	/** The control as the client receives it. */
	public Map<String, Object> createControl() {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("id", id);
		c.put("key", key);
		c.put("name", name == null ? null : name.getLocaleValue());
		return c;
	}
}
