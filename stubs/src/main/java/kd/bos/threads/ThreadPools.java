// Stand-in for the host platform's API (kd.bos.*): starts work on named threads.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
	private ThreadPools() {
	}

	/** Runs the work once on a new thread of that name. */
	public static void executeOnce(String name, Runnable work) {
		Thread t = new Thread(work, name);
		t.setDaemon(true);
		t.start();
	}

	public static ThreadPool newFixedThreadPool(String name, int size) {
		AtomicInteger n = new AtomicInteger();
		return new ThreadPool(Executors.newFixedThreadPool(size, r -> {
			Thread t = new Thread(r, name + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		}));
	}
}
