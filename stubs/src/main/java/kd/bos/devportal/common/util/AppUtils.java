// Stand-in for the host platform's API (kd.bos.*): the development portal's helpers: deleting files,
// the operation log (bos_log records: bizobj, opname, opdescription, user, time) and page permission.
package kd.bos.devportal.common.util;

import java.io.File;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public final class AppUtils {
	private AppUtils() {
	}

	/** Deletes the file, or the folder with everything in it. */
	public static void deleteKd(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteKd(child);
			}
		}
		file.delete();
	}

	/** Deletes the folders inside the folder (the files gathered for an archive); its files stay. */
	public static void deleteFiles(String path) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					deleteKd(child);
				}
			}
		}
	}

	public static void addLog(String entity, String opName, String description) {
		DynamicObject log = Store.newObject("bos_log");
		log.set("bizobj", entity);
		log.set("opname", opName);
		log.set("opdescription", description);
		log.set("user", Host.userId());
		log.set("time", new Date());
		Store.save(log);
	}

	public static boolean checkPagePermission(String page, String permItem) {
		return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), "bos_org", 0L, null,
				page, permItem) == 1;
	}
}
