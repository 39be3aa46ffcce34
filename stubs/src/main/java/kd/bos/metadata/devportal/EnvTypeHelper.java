// Stand-in for the host platform's API (kd.bos.*): the environment type, from the host setting
// -Dricc.productenv=true (a production environment; default false).
package kd.bos.metadata.devportal;

public final class EnvTypeHelper {
	private EnvTypeHelper() {
	}

	public static boolean isProductEnv() {
		return Boolean.getBoolean("ricc.productenv");
	}
}
