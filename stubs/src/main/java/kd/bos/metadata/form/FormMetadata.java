// Stand-in for the host platform's API (kd.bos.*): a form's design: its name and its controls (from
// metadata: form.<id>.name and form.<id>.controls; an editor control is a field).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Metadata;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata extends AbstractMetadata {
	private final String formId;

	public FormMetadata(String formId) {
		this.formId = formId;
	}

	public LocaleString getName() {
		String name = Metadata.get("form." + formId + ".name");
		return new LocaleString(name != null ? name : formId);
	}

	public List<ControlAp<?>> getItems() {
		List<ControlAp<?>> items = new ArrayList<>();
		for (String spec : Metadata.list("form." + formId + ".controls")) {
			String[] kv = spec.split(":");
			String type = kv.length > 1 ? kv[1].trim() : "Control";
			ControlAp<?> ap = type.endsWith("Edit") ? new FieldAp() : new ControlAp<>();
			ap.setId(kv[0].trim());
			ap.setKey(kv[0].trim());
			ap.setName(new LocaleString(Metadata.get("form." + formId + ".field." + kv[0].trim()) != null ? Metadata.get("form." + formId + ".field." + kv[0].trim()) : kv[0].trim()));
			items.add(ap);
		}
		return items;
	}
}
