// Stand-in for the host platform's API (kd.bos.*): resource texts; no bundles ship, so each call gives
// its default text.
package kd.bos.dataentity.resource;

public final class ResManager {
	private ResManager() {
	}

	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		return text;
	}

	public static String LoadKDString(String text, String resourceId) {
		return text;
	}
}
