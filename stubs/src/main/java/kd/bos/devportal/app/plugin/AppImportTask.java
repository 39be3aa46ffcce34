// Stand-in for the host platform's API (kd.bos.*): the development portal's import of app packages, a
// schedule task. Params: "urlarr" (JSON [{fileName: temp file URL}]) and "bizcloudid" (the target cloud).
// Each package (a zip of app zips, as the app export writes it) is installed file by file: ".dm" and
// record ".sql" files (SQL text of kd.bos.host.RecordSql) go into the store, apps into the target cloud;
// other ".sql" files run on the "sys" database. The task's data: {"success": "true", "installmsg":
// {"successlist": [{file: "ok"}], "errorlist": [{file: reason}]}}.
package kd.bos.devportal.app.plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;

public class AppImportTask extends AbstractTask {
	private final List<Map<String, String>> successList = new ArrayList<>();
	private final List<Map<String, String>> errorList = new ArrayList<>();
	private String cloudId;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		cloudId = (String) params.get("bizcloudid");
		JSONArray packages = JSON.parseArray((String) params.get("urlarr"));
		for (Object pkg : packages) {
			for (Map.Entry<String, Object> file : ((JSONObject) pkg).entrySet()) {
				try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
						.getInputStream(String.valueOf(file.getValue()))) {
					install(file.getKey(), Host.readAll(in), true);
				} catch (IOException | RuntimeException e) {
					errorList.add(Collections.singletonMap(file.getKey(), String.valueOf(e.getMessage())));
				}
			}
		}
		Map<String, Object> installMsg = new HashMap<>();
		installMsg.put("successlist", successList);
		installMsg.put("errorlist", errorList);
		Map<String, Object> data = new HashMap<>();
		data.put("success", "true");
		data.put("installmsg", installMsg);
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(taskId, data);
	}

	/** Installs the files of a zip; an app zip inside the package is opened too, one level down. */
	private void install(String zipName, byte[] zip, boolean outer) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				String name = entry.getName();
				byte[] content = Host.readAll(in);
				if (name.endsWith(".zip") && outer) {
					install(name, content, false);
				} else if (name.endsWith(".dm") || name.endsWith(".sql")) {
					installFile(zipName + "/" + name, new String(content, StandardCharsets.UTF_8));
				}
			}
		}
	}

	private void installFile(String name, String text) {
		try {
			List<DynamicObject> records = records(text);
			if (records != null) {
				for (DynamicObject record : records) {
					String entity = record.getDataEntityType().getName();
					if ("bos_devportal_bizcloud".equals(entity)) {
						record.set("id", cloudId);
					} else if ("bos_devportal_bizapp".equals(entity)) {
						DynamicObject cloud = Store.load("bos_devportal_bizcloud", cloudId);
						record.set("bizcloud", cloud != null ? cloud : cloudId);
					}
					Store.save(record);
				}
			} else {
				for (String sql : text.split(";")) {
					if (!sql.trim().isEmpty()) {
						DB.execute(DBRoute.of("sys"), sql);
					}
				}
			}
			successList.add(Collections.singletonMap(name, "ok"));
		} catch (RuntimeException e) {
			errorList.add(Collections.singletonMap(name, String.valueOf(e.getMessage())));
		}
	}

	/** The records of a file of record statements; null for other SQL. */
	private static List<DynamicObject> records(String text) {
		try {
			return RecordSql.parse(text);
		} catch (RuntimeException e) {
			return null;
		}
	}

}
