// Stand-in for the host platform's API (kd.bos.*): starts work on named threads.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
	private ThreadPools() {
	}

	private static final java.util.List<Thread> ONCE = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Runs the work once on a new thread of that name. */
	public static void executeOnce(String name, Runnable work) {
		Thread t = new Thread(work, name);
		t.setDaemon(true);
		ONCE.add(t);
		t.start();
	}

	/** Waits for the work started by executeOnce (the console's wait). */
	public static void awaitAll(long millis) {
		long end = System.currentTimeMillis() + millis;
		for (Thread t : ONCE) {
			try {
				t.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			if (!t.isAlive()) {
				ONCE.remove(t);
			}
		}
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
