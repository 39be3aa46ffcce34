// Stand-in for the host platform's API (kd.bos.*): building an app package: the first-level nodes of the
// app tree, the SQL files of the deploy form, workbench schemes (portal_scheme records as SQL text of
// kd.bos.host.RecordSql), and the package's description files (app.xml, datamodel xml, appInfo.xml).
package kd.bos.devportal.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;

public final class AppPackageUtil {
	private static final String[][] FIRST_NODES = {
		{"cloudmeta#firmenu", "cloudnum", "业务云"},
		{"appmeta#firmenu", "appnum", "应用信息(包括菜单、功能分组)"},
		{"pagemeta#firmenu", "pagenum", "页面"},
		{"scriptmeta#firmenu", "scriptnum", "脚本"},
		{"billtype#firmenu", "billtypenum", "单据类型"},
		{"coderule#firmenu", "coderulenum", "编码规则"},
		{"workbench#firmenu", "workbenchnum", "应用工作台"}};

	private AppPackageUtil() {
	}

	/** The first-level nodes of an app's tree, each with id, number and name. */
	public static JSONArray getFirNodes() {
		JSONArray nodes = new JSONArray();
		for (String[] n : FIRST_NODES) {
			JSONObject node = new JSONObject();
			node.put("id", n[0]);
			node.put("number", n[1]);
			node.put("name", n[2]);
			nodes.add(node);
		}
		return nodes;
	}

	/** Adds the ids of the node and of every node below it. */
	public static void getTreeNodeChildren(TreeNode node, List<String> ids) {
		if (node == null) {
			return;
		}
		ids.add(node.getId());
		if (node.getChildren() != null) {
			for (TreeNode child : node.getChildren()) {
				getTreeNodeChildren(child, ids);
			}
		}
	}

	/** Adds the checked node to its kind's list and its app (part {@code index} of {@code id} split on "#"). */
	public static void pushSourceToCollection(List<Map<String, Object>> menu, Map<String, Object> node, String id,
			List<String> appIds, int index) {
		menu.add(node);
		String[] parts = id.split("#");
		if (parts.length > index && !appIds.contains(parts[index])) {
			appIds.add(parts[index]);
		}
	}

	/** The app's rows of the deploy form's SQL entry, as {urlname, url}: table SQL, else preset data. */
	public static void putSqlIntoApp(int rowCount, String appId, JSONArray dbschema, JSONArray preinsdata,
			IDataModel model) {
		for (int row = 0; row < rowCount; row++) {
			if (!appId.equals(String.valueOf(model.getValue("sqlappid", row)))) {
				continue;
			}
			JSONObject file = new JSONObject();
			file.put("urlname", model.getValue("sqlname", row));
			file.put("url", model.getValue("urlpath", row));
			if ("建表SQL".equals(model.getValue("sqltype", row))) {
				dbschema.add(file);
			} else {
				preinsdata.add(file);
			}
		}
	}

	/** Copies the file behind the URL (a temp file or an attachment) to appPath/folder/name. */
	public static void exportSchOrPreSource(String appPath, String name, String url, String folder) throws IOException {
		File target = new File(DevportalUtil.checkFilePath(appPath + File.separator + folder + File.separator + name));
		target.getParentFile().mkdirs();
		try (InputStream in = url.contains("configKey=")
				? CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)
				: FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Writes the schemes to appPath/preinsdata/portal_scheme.sql and names that file; false when none is stored. */
	public static boolean exportPageScheme(List<Long> schemeIds, String appPath, List<String> sqlNames)
			throws IOException {
		StringBuilder text = new StringBuilder();
		for (Long id : schemeIds) {
			DynamicObject scheme = Store.load("portal_scheme", id);
			if (scheme != null) {
				text.append(RecordSql.insert(scheme));
			}
		}
		if (text.length() == 0) {
			return false;
		}
		write(new File(appPath, "preinsdata" + File.separator + "portal_scheme.sql"), text.toString());
		sqlNames.add("portal_scheme.sql");
		return true;
	}

	/** Writes zipPath/datamodel/<version>/<cloud>-<app>.xml, which names the app of the package. */
	public static void createDataModelXML(String appId, String appNumber, String cloudNumber, String version,
			String zipPath) throws IOException {
		write(new File(zipPath, "datamodel" + File.separator + version + File.separator + cloudNumber + "-" + appNumber + ".xml"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<datamodel app=\"" + xml(appNumber) + "\" id=\"" + xml(appId)
						+ "\" cloud=\"" + xml(cloudNumber) + "\" version=\"" + xml(version) + "\"/>\n");
	}

	/** Writes appPath/app.xml: the app and the SQL files it carries. */
	public static void createAppXML(String appId, String appNumber, String appPath, JSONArray dbschema,
			JSONArray preinsdata, List<String> sqlNames, boolean hasPageScheme) throws IOException {
		StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<app id=\"")
				.append(xml(appId)).append("\" number=\"").append(xml(appNumber)).append("\" pagescheme=\"")
				.append(hasPageScheme).append("\">\n");
		for (Object file : dbschema) {
			text.append("  <dbschema>").append(xml(((JSONObject) file).getString("urlname"))).append("</dbschema>\n");
		}
		for (Object file : preinsdata) {
			text.append("  <preinsdata>").append(xml(((JSONObject) file).getString("urlname"))).append("</preinsdata>\n");
		}
		for (String name : sqlNames) {
			text.append("  <sql>").append(xml(name)).append("</sql>\n");
		}
		write(new File(appPath, "app.xml"), text.append("</app>\n").toString());
	}

	/** Writes the apps of the package, in install order, to packagePath. */
	public static void createAppInfo(String zipPath, List<String> appNumbers, String packagePath) throws IOException {
		StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apps>\n");
		for (Object number : appNumbers) {
			text.append("  <app>").append(xml(String.valueOf(number))).append("</app>\n");
		}
		write(new File(DevportalUtil.checkFilePath(packagePath)), text.append("</apps>\n").toString());
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
