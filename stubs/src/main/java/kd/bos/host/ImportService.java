// Stand-in for the host platform: the platform's Excel import (importService.startImport) is another
// program and is not rebuilt here; a later issue fills it. This plain stand-in imports nothing: it reads
// the workbook that the import page names (custom parameter Url, a file service path), counts its data
// rows (the rows after each sheet's first), and ends the import log (bos_importlog: importstatus "1",
// total, failed, data {"info":{<file>:{total, failed, messages}}}) with every row reported as not
// imported, so the caller goes on and reports the outcome truthfully.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

final class ImportService {
	private static final Pattern ROW = Pattern.compile("<(?:\\w+:)?row[\\s>/]");

	private ImportService() {
	}

	static Object startImport(String pageId, String logId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			throw new KDBizException("import page not open: " + pageId);
		}
		String url = (String) view.getFormShowParameter().getCustomParam("Url");
		int rows;
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
			rows = dataRows(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ImportLogger logger = new ImportLogger();
		logger.setTotal(rows);
		logger.setFailed(rows);
		logger.setMessages(Collections.singletonList(
				"not imported: the platform's Excel import is not part of this host's stand-in"));
		DynamicObject log = Store.load("bos_importlog", logId);
		if (log == null) {
			throw new KDBizException("import log not found: " + logId);
		}
		JSONObject info = new JSONObject();
		info.put(url.substring(url.lastIndexOf('/') + 1), JSON.toJSON(logger));
		JSONObject data = new JSONObject();
		data.put("info", info);
		log.set("data", data.toJSONString());
		log.set("total", rows);
		log.set("failed", rows);
		log.set("importstatus", "1");
		Store.save(log);
		view.getPageCache().put("Cached_Import_Logger", "{\"progress\":100}");
		return null;
	}

	/** The rows after the first (the header) of each worksheet of an xlsx workbook. */
	private static int dataRows(InputStream in) throws IOException {
		int rows = 0;
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			if (!e.getName().startsWith("xl/worksheets/") || !e.getName().endsWith(".xml")) {
				continue;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = zip.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			Matcher m = ROW.matcher(new String(out.toByteArray(), StandardCharsets.UTF_8));
			int sheetRows = 0;
			while (m.find()) {
				sheetRows++;
			}
			rows += Math.max(0, sheetRows - 1);
		}
		return rows;
	}
}
