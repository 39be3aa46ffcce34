// Stand-in for another product's class (the voucher templates of the fi.ai component), which VchtemplateImpl
// calls by name: it keeps what it is given. Templates are ai_vchtemplate records; an export writes the
// records with the ids as SQL text (kd.bos.host.RecordSql) into a zip in the local folder, an import stores
// the records of such a zip under the accounting organisation given (field org).
package kd.fi.ai.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;

public class DapFileUtil {
	private static final String TEMPLATE = "ai_vchtemplate";

	/** "fileName": the zip's path, or "error": why there is none. */
	public Map<String, String> exportTemplate(String localPath, long[] ids) {
		Map<String, String> result = new HashMap<>();
		File zip = new File(localPath, TEMPLATE + "_" + System.currentTimeMillis() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			out.putNextEntry(new ZipEntry(TEMPLATE + ".sql"));
			for (long id : ids) {
				DynamicObject template = Store.load(TEMPLATE, id);
				if (template == null) {
					result.put("error", "voucher template " + id + " does not exist");
					return result;
				}
				out.write(RecordSql.insert(template).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			result.put("error", e.getMessage());
			return result;
		}
		result.put("fileName", zip.getPath());
		return result;
	}

	/** Stores the templates of the zip behind the temp file URL under the organisation; "ERROR" when it cannot. */
	public Map<String, String> uploadRule(String tempUrl, Long orgId) {
		Map<String, String> result = new HashMap<>();
		StringBuilder sql = new StringBuilder();
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
				ZipInputStream zip = new ZipInputStream(in)) {
			while (zip.getNextEntry() != null) {
				sql.append(new String(Host.readAll(zip), StandardCharsets.UTF_8));
			}
			List<DynamicObject> templates = RecordSql.parse(sql.toString());
			for (DynamicObject template : templates) {
				template.set("org", orgId);
				Store.save(template);
			}
		} catch (IOException | RuntimeException e) {
			result.put("ERROR", e.getMessage());
		}
		return result;
	}
}
