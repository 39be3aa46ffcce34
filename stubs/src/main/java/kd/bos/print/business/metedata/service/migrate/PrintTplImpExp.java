// Stand-in for the host platform's API (kd.bos.*): export and import of print templates; the archive holds
// one <number>.json entry per template (a PrintTplMetaXml as JSON).
package kd.bos.print.business.metedata.service.migrate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.service.PrintTplService;

public class PrintTplImpExp extends AbstractImpExp<PrintTplService, PrintTplMetaXml> {
	private final PrintTplService service = new PrintTplService();

	@Override
	public String doExport(List<String> ids, int timeoutSeconds) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String id : ids) {
				PrintTplMetaXml meta = service.load(id);
				if (meta == null) {
					throw new KDBizException("print template " + id + " does not exist");
				}
				zip.putNextEntry(new ZipEntry(meta.getNumber() + ".json"));
				zip.write(JSON.toJSONString(meta).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("printtpl.zip", bytes.toByteArray(),
				timeoutSeconds);
	}

	@Override
	public Map<String, Object> doImport(InputStream in) {
		int count = 0;
		int success = 0;
		List<String> messages = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (entry.isDirectory()) {
					continue;
				}
				count++;
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = zip.read(buf)) > 0;) {
					text.write(buf, 0, n);
				}
				try {
					PrintTplMetaXml meta = JSON.parseObject(new String(text.toByteArray(), StandardCharsets.UTF_8),
							PrintTplMetaXml.class);
					if (meta == null || meta.getNumber() == null) {
						messages.add(entry.getName() + ": not a print template");
						continue;
					}
					service.save(meta);
					success++;
				} catch (RuntimeException e) {
					messages.add(entry.getName() + ": " + e.getMessage());
				}
			}
		} catch (IOException e) {
			messages.add(e.getMessage());
		}
		Map<String, Object> result = new HashMap<>();
		result.put("count", count);
		result.put("success", success);
		result.put("message", messages);
		return result;
	}
}
