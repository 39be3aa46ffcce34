// Stand-in for the host platform's API (kd.bos.*): the file service, a folder on disk under the host's
// root; a file's path in the service is its relative path in that folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.host.Host;
import kd.bos.util.FileUtils;

public class FileService {
	private final String folder;

	FileService(String folder) {
		this.folder = folder;
	}

	private File file(String path) {
		String p = FileUtils.checkFileUrl(path).replace('\\', '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return new File(new File(Host.root(), folder), p);
	}

	/** Stores the item's content under its path; returns the path. */
	public String upload(FileItem item) {
		File f = file(item.getPath());
		f.getParentFile().mkdirs();
		try {
			Files.copy(item.getInputStream(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return item.getPath();
	}

	public String[] upload(FileItem[] items) {
		String[] paths = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			paths[i] = upload(items[i]);
		}
		return paths;
	}

	public boolean exists(String path) {
		return path != null && file(path).isFile();
	}

	public InputStream getInputStream(String path) {
		try {
			return new FileInputStream(file(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the file to {@code out}. */
	public void download(String path, OutputStream out, String userAgent) {
		try {
			Files.copy(file(path).toPath(), out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void delete(String path) {
		file(path).delete();
	}
}
