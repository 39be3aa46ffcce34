// Stand-in for the host platform's API (kd.bos.*): the workflow designer's helpers (texts, paths, the
// operation log as bos_log records: bizobj, opname, opdescription, user, time).
package kd.bos.workflow.engine;

import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;

public final class WfUtils {
	private WfUtils() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String checkPath(String path) {
		return DevportalUtil.checkFilePath(path);
	}

	public static void addLog(String entity, String opName, String description) {
		AppUtils.addLog(entity, opName, description);
	}
}
