// Stand-in for the host platform's API (kd.bos.*): an attachment panel; its files are maps with name
// and url.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<UploadListener> listeners = new ArrayList<>();
	private final List<Map<String, Object>> attachments = new ArrayList<>();

	public void addUploadListener(UploadListener l) {
		listeners.add(l);
	}

	/** The files the client holds, as a list of their own. */
	public List<Map<String, Object>> getAttachmentData() {
		return new ArrayList<>(attachments);
	}

	public void remove(Map<String, Object> attachment) {
		attachments.remove(attachment);
	}

	/** The user uploads a file. */
	public void upload(Map<String, Object> attachment) {
		attachments.add(attachment);
		for (UploadListener l : new ArrayList<>(listeners)) {
			l.afterUpload(new UploadEvent(this, new Object[] {attachment.get("url")}));
		}
	}
}
