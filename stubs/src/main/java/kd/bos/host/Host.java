// Stand-in for the host platform: the session that the console drives (current user, account, what
// the user sees). Every effect a user would see goes through out(), which prints it and keeps it for
// tests. One process may play several environments (another data center on this machine): env(name)
// gives the current thread, and the threads it starts, that environment's store, databases, files,
// user and data center id (the name); what they print is marked with the name.
package kd.bos.host;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class Host {
	private static final Map<String, Long> USERS = new ConcurrentHashMap<>();
	private static final InheritableThreadLocal<String> ENV = new InheritableThreadLocal<String>() {
		@Override
		protected String initialValue() {
			return "";
		}
	};
	private static volatile PrintStream stream = System.out;
	private static final List<String> EFFECTS = Collections.synchronizedList(new ArrayList<>());
	private static volatile File root;

	private Host() {
	}

	public static long userId() {
		return USERS.getOrDefault(env(), Long.getLong("ricc.user", 1L));
	}

	/** The environment this thread plays: "" for this process's own, else another data center's id. */
	public static String env() {
		return ENV.get();
	}

	public static void env(String name) {
		ENV.set(name == null ? "" : name);
	}

	/** Makes {@code id} the current user, kept as a bos_user record with its admin flag. */
	public static void user(long id, boolean admin) {
		USERS.put(env(), id);
		DynamicObject user = Store.load("bos_user", id);
		if (user == null) {
			user = Store.newObject("bos_user");
			user.set("id", id);
			user.set("number", "user" + id);
			user.set("name", "user" + id);
		}
		user.set("isadmin", admin);
		Store.save(user);
	}

	public static boolean isAdmin(long id) {
		DynamicObject user = Store.load("bos_user", id);
		return user != null && user.getBoolean("isadmin");
	}

	public static String accountId() {
		return env().isEmpty() ? System.getProperty("ricc.account", "ricc") : env();
	}

	public static String tenantId() {
		return System.getProperty("ricc.tenant", "ricc");
	}

	/** The folder of this process's files (file service, temp files). */
	public static synchronized File root() {
		if (root == null) {
			String dir = System.getProperty("ricc.files");
			try {
				root = dir != null ? new File(dir) : java.nio.file.Files.createTempDirectory("ricc-host").toFile();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			root.mkdirs();
		}
		if (!env().isEmpty()) {
			File own = new File(root, env());
			own.mkdirs();
			return own;
		}
		return root;
	}

	/** All bytes of a stream (it stays open). */
	public static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void out(String line) {
		line = env().isEmpty() ? line : "<" + env() + "> " + line;
		EFFECTS.add(line);
		stream.println(line);
	}

	public static void setStream(PrintStream out) {
		stream = out;
	}

	/** What the user has seen so far (for tests). */
	public static List<String> effects() {
		synchronized (EFFECTS) {
			return new ArrayList<>(EFFECTS);
		}
	}

	public static void clearEffects() {
		EFFECTS.clear();
	}

	/** Starts over: empty store, databases, caches and pages, user 1 (for tests). */
	public static void reset() {
		kd.bos.mvc.SessionManager.getCurrent().clear();
		kd.bos.mvc.form.FormView.clearConfirm();
		Store.clear();
		kd.bos.db.DB.reset();
		kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().clear();
		USERS.clear();
		env("");
		EFFECTS.clear();
	}
}
