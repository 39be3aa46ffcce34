// Stand-in for the host platform's API (kd.bos.*): temporary files reachable by a URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
	/** Keeps the bytes for {@code timeoutSeconds}; returns the file's relative URL ("tempfile/..."). */
	String saveAsUrl(String name, byte[] data, int timeoutSeconds);

	String saveAsUrl(String name, InputStream in, int timeoutSeconds);

	/** The file behind a URL (or id) that saveAsUrl gave. */
	InputStream getInputStream(String url);
}
