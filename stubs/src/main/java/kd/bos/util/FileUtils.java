// Stand-in for the host platform's API (kd.bos.*): checks a file path given by a caller.
package kd.bos.util;

import kd.bos.exception.KDBizException;

public final class FileUtils {
	private FileUtils() {
	}

	/** The path, refused when it climbs out of its folder (a ".." part). */
	public static String checkFileUrl(String path) {
		if (path == null) {
			throw new KDBizException("file path is empty");
		}
		for (String part : path.replace('\\', '/').split("/")) {
			if ("..".equals(part.trim())) {
				throw new KDBizException("illegal file path: " + path);
			}
		}
		return path;
	}
}
