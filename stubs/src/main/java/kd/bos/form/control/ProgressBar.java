// Stand-in for the host platform's API (kd.bos.*): a progress bar; while it runs the host ticks its
// listeners' onProgress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
	private final List<ProgresssListener> listeners = new ArrayList<>();
	private volatile boolean running;

	public void addProgressListener(ProgresssListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public void setPercent(int percent) {
		state.put("percent", percent);
	}

	/** One tick of a running bar. */
	public void tick() {
		ProgressEvent e = new ProgressEvent(this);
		for (ProgresssListener l : new ArrayList<>(listeners)) {
			l.onProgress(e);
		}
		state.put("percent", e.getProgress());
	}
}
