// Stand-in for the host platform's API (kd.bos.*): the developer (ISV) this environment belongs to,
// named by the setting ricc.isv.
package kd.bos.servicehelper;

public final class ISVServiceHelper {
	private ISVServiceHelper() {
	}

	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("ricc.isv", "ricc"));
	}

	/** A developer's identity. */
	public static final class ISVInfo {
		private final String id;

		ISVInfo(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
