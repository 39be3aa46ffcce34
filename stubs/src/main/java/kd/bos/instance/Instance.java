// Stand-in for the host platform's API (kd.bos.*): this service instance, named by the setting
// ricc.appname.
package kd.bos.instance;

public final class Instance {
	private Instance() {
	}

	public static String getAppName() {
		return System.getProperty("ricc.appname", "ricc");
	}
}
