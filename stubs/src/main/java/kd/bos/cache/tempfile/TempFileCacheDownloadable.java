// Stand-in for the host platform's API (kd.bos.*): reads a temp file by the parameters of its URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
	/** The file of that id, or null when it is gone. */
	Content get(String configKey, String id);

	/** A temp file's content and name. */
	interface Content {
		InputStream getInputStream();

		String getFilename();
	}
}
