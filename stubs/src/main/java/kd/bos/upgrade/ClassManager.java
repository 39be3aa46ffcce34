// Stand-in for the host platform's API (kd.bos.*): the class cache of extension jars per account. The
// stand-in loads no classes from extension jars, so it has no cache to drop; a reset is only logged.
package kd.bos.upgrade;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ClassManager {
	private static final Log LOG = LogFactory.getLog(ClassManager.class);

	private ClassManager() {
	}

	public static void reset(String accountId) {
		LOG.info("class cache of account " + accountId + " reset");
	}
}
