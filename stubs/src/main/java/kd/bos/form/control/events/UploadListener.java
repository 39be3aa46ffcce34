// Stand-in for the host platform's API (kd.bos.*): hears uploads.
package kd.bos.form.control.events;

public interface UploadListener {
	default void beforeUpload(java.util.EventObject e) {
	}

	default void afterUpload(UploadEvent e) {
	}
}
