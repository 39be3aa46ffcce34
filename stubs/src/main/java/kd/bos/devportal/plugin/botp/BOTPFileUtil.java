// Stand-in for the host platform's API (kd.bos.*): export and import of business rules by type: "cr"
// convert rules (botp_convertrule), "wb" write-back rules (botp_writebackrule), "bur" balance update
// rules (bal_balanceupdaterule). A rule is written as metadata/<type>/<id>.xml holding SQL text of its
// stored record (kd.bos.host.RecordSql); an import reads every entry of such an archive into the store.
// Failures are reported under "error" (export) or "ERROR" (import) of the result object.
package kd.bos.devportal.plugin.botp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;

public class BOTPFileUtil {
	private final String type;
	private final String entity;

	public BOTPFileUtil(String type) {
		this.type = type;
		this.entity = "wb".equals(type) ? "botp_writebackrule"
				: "bur".equals(type) ? "bal_balanceupdaterule" : "botp_convertrule";
	}

	/** Writes the rule to localPath/metadata/<type>/<id>.xml and adds that path to the files. */
	public void exportRuleFile(String localPath, String ruleId, List<String> files, JSONObject result) {
		DynamicObject rule = Store.load(entity, ruleId);
		if (rule == null) {
			result.put("error", "rule " + ruleId + " of " + entity + " does not exist");
			return;
		}
		File file = new File(localPath, "metadata" + File.separator + type + File.separator + ruleId + ".xml");
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), RecordSql.insert(rule).getBytes(StandardCharsets.UTF_8));
			files.add(file.getPath());
		} catch (IOException e) {
			result.put("error", "cannot write " + file + ": " + e.getMessage());
		}
	}

	/** Writes the rules into localPath/<type>_<time>.zip; its path, or null when a rule failed. */
	public String exportRule(String localPath, String[] ruleIds, JSONObject result) throws IOException {
		File zip = new File(localPath, type + "_" + System.currentTimeMillis() + ".zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (String id : ruleIds) {
				DynamicObject rule = Store.load(entity, id);
				if (rule == null) {
					result.put("error", "rule " + id + " of " + entity + " does not exist");
					return null;
				}
				out.putNextEntry(new ZipEntry("metadata/" + type + "/" + id + ".xml"));
				out.write(RecordSql.insert(rule).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return zip.getPath();
	}

	/** Reads the rules of the archive behind the temp file URL into the store; false when one is invalid. */
	public boolean uploadRule(String tempFileUrl, JSONObject result) {
		List<DynamicObject> rules = new ArrayList<>();
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempFileUrl);
				ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.isDirectory()) {
					continue;
				}
				for (DynamicObject rule : RecordSql.parse(new String(Host.readAll(zip), StandardCharsets.UTF_8))) {
					if (!entity.equals(rule.getDataEntityType().getName())) {
						result.put("ERROR", entry.getName() + " is not a rule of " + entity);
						return false;
					}
					rules.add(rule);
				}
			}
		} catch (IOException | RuntimeException e) {
			result.put("ERROR", e.getMessage());
			return false;
		}
		for (DynamicObject rule : rules) {
			Store.save(rule);
		}
		return true;
	}
}
