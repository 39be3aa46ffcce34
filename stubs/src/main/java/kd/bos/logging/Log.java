// Stand-in for the host platform's API (kd.bos.*): a developer log.
package kd.bos.logging;

public interface Log {
	void info(String msg);

	void info(String msg, Object... args);

	void warn(String msg);

	void warn(String msg, Throwable e);

	void error(String msg);

	void error(String msg, Throwable e);

	void error(Throwable e);
}
