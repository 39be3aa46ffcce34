// Stand-in for the host platform's API (kd.bos.*): developer logs go to standard error; info only
// when -Dricc.log=info.
package kd.bos.logging;

public final class LogFactory {
	private static final boolean INFO = "info".equals(System.getProperty("ricc.log"));

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		final String name = clazz.getSimpleName();
		return new Log() {
			public void info(String msg) {
				if (INFO) {
					System.err.println("[info] " + name + ": " + msg);
				}
			}

			public void info(String msg, Object... args) {
				info(msg + (args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
			}

			public void warn(String msg) {
				System.err.println("[warn] " + name + ": " + msg);
			}

			public void warn(String msg, Throwable e) {
				warn(msg + ": " + e);
			}

			public void error(String msg) {
				System.err.println("[error] " + name + ": " + msg);
			}

			public void error(String msg, Throwable e) {
				error(msg + ": " + e);
				if (INFO) {
					e.printStackTrace();
				}
			}

			public void error(Throwable e) {
				error(String.valueOf(e), e);
			}
		};
	}
}
