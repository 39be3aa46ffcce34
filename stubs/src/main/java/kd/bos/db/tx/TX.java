// Stand-in for the host platform's API (kd.bos.*): opens transaction scopes.
package kd.bos.db.tx;

public final class TX {
	private TX() {
	}

	/**
	 * Both open a fresh handle here, unlike the platform, where required joins a running
	 * transaction.
	 */
	public static TXHandle required() {
		return new TXHandle();
	}

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
