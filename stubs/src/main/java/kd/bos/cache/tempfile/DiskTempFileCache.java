// Stand-in for the host platform's API (kd.bos.*): the temp file cache, kept as files in a folder
// under the host's root; its URLs are "tempfile/download.do?configKey=tempfile&id=<id>".
package kd.bos.cache.tempfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.host.Host;

public class DiskTempFileCache implements TempFileCache, TempFileCacheDownloadable {
	private static final String CONFIG_KEY = "tempfile";
	private final Map<String, String> names = new ConcurrentHashMap<>();
	private final Map<String, Long> expiries = new ConcurrentHashMap<>();

	private static File folder() {
		File dir = new File(Host.root(), "tempfile");
		dir.mkdirs();
		return dir;
	}

	@Override
	public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
		String id = UUID.randomUUID().toString().replace("-", "");
		try {
			Files.write(new File(folder(), id).toPath(), data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		names.put(id, name);
		expiries.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
		return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
	}

	@Override
	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
		try {
			return saveAsUrl(name, Host.readAll(in), timeoutSeconds);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream getInputStream(String url) {
		Content c = get(CONFIG_KEY, idOf(url));
		if (c == null) {
			throw new IllegalArgumentException("temp file not found: " + url);
		}
		return c.getInputStream();
	}

	@Override
	public Content get(String configKey, String id) {
		String name = id == null ? null : names.get(id);
		Long expiry = id == null ? null : expiries.get(id);
		File file = name == null ? null : new File(folder(), id);
		if (file == null || !file.isFile() || expiry < System.currentTimeMillis()) {
			return null;
		}
		return new Content() {
			// the cache hands out the file's bytes, as a cache held in memory does
			public InputStream getInputStream() {
				try {
					return new java.io.ByteArrayInputStream(Files.readAllBytes(file.toPath()));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			public String getFilename() {
				return name;
			}
		};
	}

	/** The file behind a URL that saveAsUrl gave, or null when it is gone. */
	public Content get(String url) {
		return get(CONFIG_KEY, idOf(url));
	}

	/** The id in a temp file URL ("...id=<id>"), or the text itself. */
	private static String idOf(String url) {
		int at = url.indexOf("id=");
		while (at > 0 && url.charAt(at - 1) != '?' && url.charAt(at - 1) != '&') {
			at = url.indexOf("id=", at + 1);
		}
		if (at < 0) {
			return url;
		}
		String id = url.substring(at + 3);
		int amp = id.indexOf('&');
		return amp < 0 ? id : id.substring(0, amp);
	}
}
