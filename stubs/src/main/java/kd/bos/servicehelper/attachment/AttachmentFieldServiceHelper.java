// Stand-in for the host platform's API (kd.bos.*): saves uploaded files as attachment records
// (bd_attachment) that an attachment field refers to.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

public final class AttachmentFieldServiceHelper {
	private AttachmentFieldServiceHelper() {
	}

	/**
	 * One bd_attachment record per map (name, url, size, type, uid, entityNum, billPkId, attachKey,
	 * status); returns the saved records.
	 */
	public static List<DynamicObject> saveAttachments(String formId, String appId, List<Map<String, Object>> attachments) {
		List<DynamicObject> saved = new ArrayList<>();
		for (Map<String, Object> a : attachments) {
			DynamicObject att = Store.newObject("bd_attachment");
			att.set("number", a.get("uid"));
			att.set("name", a.get("name"));
			att.set("url", a.get("url"));
			att.set("size", a.get("size"));
			att.set("type", a.get("type"));
			att.set("status", a.get("status"));
			att.set("attachkey", a.get("attachKey"));
			att.set("entitynum", a.get("entityNum") != null ? a.get("entityNum") : formId);
			att.set("billpkid", a.get("billPkId"));
			att.set("creator", Host.userId());
			att.set("createtime", new java.util.Date());
			saved.add(Store.save(att));
		}
		return saved;
	}
}
