// Stand-in for the host platform's API (kd.bos.*): hears a progress bar's ticks.
package kd.bos.form.control.events;

public interface ProgresssListener {
	void onProgress(ProgressEvent e);
}
