// Stand-in for the host platform's API (kd.bos.*): the development portal's export of designs and its file
// helpers. A design is exported as a ".dm" file of SQL text of its stored records (kd.bos.host.RecordSql):
// cloud/<number>.dm (bos_devportal_bizcloud), app/<number>.dm (bos_devportal_bizapp, with its menus and
// function groups), page/<number>.dm (bos_formmeta and the form's bos_devportal_unitrelform rows),
// script/<number>.dm (ide_pluginscript, by txt_scriptnumber).
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DevportalUtil {
	private DevportalUtil() {
	}

	public static void expCloudMetadata(String cloudId, String appPath, String exportType) {
		DynamicObject cloud = Store.load("bos_devportal_bizcloud", cloudId);
		if (cloud != null) {
			write(new File(appPath, "cloud/" + cloud.getString("number") + ".dm"), Collections.singletonList(cloud));
		}
	}

	public static void expAppMetadata(String appId, String appPath, String exportType) {
		DynamicObject app = Store.load("bos_devportal_bizapp", appId);
		if (app != null) {
			write(new File(appPath, "app/" + app.getString("number") + ".dm"), Collections.singletonList(app));
		}
	}

	public static void expFormMetadata(String formId, String appPath, String exportType) {
		DynamicObject form = Store.load("bos_formmeta", formId);
		if (form != null) {
			List<DynamicObject> records = new ArrayList<>();
			records.add(form);
			records.addAll(Store.query("bos_devportal_unitrelform", new QFilter[] {new QFilter("form", "=", formId)}));
			write(new File(appPath, "page/" + form.getString("number") + ".dm"), records);
		}
	}

	public static void expScriptMeta(String scriptId, String appPath) {
		DynamicObject script = Store.load("ide_pluginscript", scriptId);
		if (script != null) {
			write(new File(appPath, "script/" + script.getString("txt_scriptnumber") + ".dm"),
					Collections.singletonList(script));
		}
	}

	private static void write(File file, List<DynamicObject> records) {
		StringBuilder text = new StringBuilder();
		for (DynamicObject record : records) {
			text.append(RecordSql.insert(record));
		}
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	/** Adds the paths of all files under the folder to the list; returns the list. */
	public static List<String> recursiveFiles(String path, List<String> files) {
		File[] children = new File(path).listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					recursiveFiles(child.getPath(), files);
				} else {
					files.add(child.getPath());
				}
			}
		}
		return files;
	}

	/** The path, refused when it climbs out of a folder through "..". */
	public static String checkFilePath(String path) {
		for (String part : path.replace('\\', '/').split("/")) {
			if ("..".equals(part)) {
				throw new IllegalArgumentException("path leaves its folder: " + path);
			}
		}
		return path;
	}

	/**
	 * Writes the files into the archive under {@code base}: a file by its name, a folder by its contents.
	 * A file is read only as far as it was long when listed, so an archive written inside a folder it
	 * packs holds its own entry empty.
	 */
	public static void zipFile(JSONArray files, ZipOutputStream out, String base) throws IOException {
		for (Object path : files) {
			File file = new File(checkFilePath(String.valueOf(path)));
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				if (children != null) {
					for (File child : children) {
						add(child, base + child.getName(), out);
					}
				}
			} else if (file.exists()) {
				add(file, base + file.getName(), out);
			}
		}
	}

	private static void add(File file, String name, ZipOutputStream out) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(child, name + "/" + child.getName(), out);
				}
			}
			return;
		}
		long length = file.length();
		out.putNextEntry(new ZipEntry(name));
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buf = new byte[8192];
			long left = length;
			for (int n; left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
				out.write(buf, 0, n);
			}
		}
		out.closeEntry();
	}

	/**
	 * Packs the named app archives (folder/dm/<name>.zip) and the folder's own files, archives aside,
	 * into folder/<packageName>.zip.
	 */
	public static void zipFiles(List<String> names, String folder, String packageName) throws IOException {
		File target = new File(checkFilePath(folder + File.separator + packageName + ".zip"));
		JSONArray files = new JSONArray();
		for (String name : names) {
			files.add(folder + File.separator + "dm" + File.separator + name + ".zip");
		}
		File[] own = new File(folder).listFiles();
		if (own != null) {
			for (File file : own) {
				if (file.isFile() && !file.getName().endsWith(".zip")) {
					files.add(file.getPath());
				}
			}
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target.toPath()))) {
			zipFile(files, out, "");
		}
	}

	/** The ids of the apps on the inheritance path (comma separated) and the app itself. */
	public static List<String> getAllAppIds(String inheritPath, String appId) {
		Set<String> ids = new LinkedHashSet<>();
		if (inheritPath != null) {
			for (String id : inheritPath.split(",")) {
				if (!id.trim().isEmpty()) {
					ids.add(id.trim());
				}
			}
		}
		ids.add(appId);
		return new ArrayList<>(ids);
	}
}
