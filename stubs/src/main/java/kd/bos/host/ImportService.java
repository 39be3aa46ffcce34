// Stand-in for the host platform: the platform's Excel import (importService.startImport) on an import
// page opened on the server. It reads the workbook that the page names (custom parameter Url, a file
// service path; Workbooks.read), and saves each row as a record of the entity (BillFormId) through its
// save operation (OpSave): a row whose key fields (KeyFields, e.g. ",id,") match a stored record
// updates it, unless Type is "new"; any other row adds a record. An empty cell clears the field when
// SetNULL is "true". A cell takes the type of the field's stored value; a reference (metadata
// form.<entity>.ref.<field>) is read as its id. It ends the import log (bos_importlog: importstatus "1",
// total, failed, data {"info":{<file>:{total, failed, messages}}}) with the real counts.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;

final class ImportService {
	private ImportService() {
	}

	static Object startImport(String pageId, String logId) {
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			throw new KDBizException("import page not open: " + pageId);
		}
		DynamicObject log = Store.load("bos_importlog", logId);
		if (log == null) {
			throw new KDBizException("import log not found: " + logId);
		}
		FormShowParameter param = view.getFormShowParameter();
		String url = (String) param.getCustomParam("Url");
		List<Map<String, String>> rows;
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
			rows = Workbooks.read(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String entity = (String) param.getCustomParam("BillFormId");
		String save = (String) param.getCustomParam("OpSave");
		ImportLogger logger = new ImportLogger();
		logger.setTotal(rows.size());
		List<String> messages = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			String error;
			try {
				DynamicObject record = record(entity, rows.get(i), param);
				OperationResult result = OperationRunner.run(save == null ? "save" : save, entity, new DynamicObject[] {record}, null);
				error = result.isSuccess() ? null : errors(result);
			} catch (RuntimeException e) {
				error = String.valueOf(e.getMessage());
			}
			if (error != null) {
				logger.setFailed(logger.getFailed() + 1);
				messages.add("row " + (i + 2) + ": " + error);
			}
			view.getPageCache().put("Cached_Import_Logger", "{\"progress\":" + (i + 1) * 100 / rows.size() + "}");
		}
		logger.setMessages(messages);
		String file = url.substring(url.lastIndexOf('/') + 1);
		Host.out("[import] " + entity + " " + file + ": total " + logger.getTotal() + ", failed " + logger.getFailed());
		JSONObject info = new JSONObject();
		info.put(file, JSON.toJSON(logger));
		JSONObject data = new JSONObject();
		data.put("info", info);
		log.set("data", data.toJSONString());
		log.set("total", logger.getTotal());
		log.set("failed", logger.getFailed());
		log.set("importstatus", "1");
		Store.save(log);
		view.getPageCache().put("Cached_Import_Logger", "{\"progress\":100}");
		return null;
	}

	/** The stored record that the row's key fields find, else a new one; the row's cells set on it. */
	private static DynamicObject record(String entity, Map<String, String> row, FormShowParameter param) {
		DynamicObject record = null;
		String keys = (String) param.getCustomParam("KeyFields");
		if (!"new".equals(param.getCustomParam("Type")) && keys != null) {
			QFilter filter = null;
			for (String key : keys.split(",")) {
				if (!key.trim().isEmpty()) {
					QFilter one = new QFilter(key.trim(), "=", value(entity, key.trim(), row.get(key.trim()), null));
					filter = filter == null ? one : filter.and(one);
				}
			}
			List<DynamicObject> found = filter == null ? new ArrayList<>() : Store.query(entity, filter.toArray());
			record = found.isEmpty() ? null : found.get(0);
		}
		boolean isNew = record == null;
		if (isNew) {
			record = Store.newObject(entity);
		}
		boolean setNull = "true".equals(param.getCustomParam("SetNULL"));
		for (Map.Entry<String, String> cell : row.entrySet()) {
			String field = cell.getKey();
			if ("id".equals(field) && (!isNew || "new".equals(param.getCustomParam("Type")))) {
				continue;
			}
			if (cell.getValue().isEmpty() && !setNull) {
				continue;
			}
			record.set(field, value(entity, field, cell.getValue(), record.values().get(field)));
		}
		return record;
	}

	/** The cell's text as the field's value: a reference, the type of the stored value, or text. */
	private static Object value(String entity, String field, String text, Object stored) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		String ref = Metadata.get("form." + entity + ".ref." + field);
		if (ref != null) {
			DynamicObject found = Store.load(ref, text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text);
			if (found == null) {
				throw new KDBizException(field + ": no " + ref + " " + text);
			}
			return found;
		}
		if ("id".equals(field) || stored instanceof Long) {
			return Long.valueOf(text);
		}
		if (stored instanceof Integer) {
			return Integer.valueOf(text);
		}
		if (stored instanceof Boolean) {
			return Boolean.valueOf(text);
		}
		if (stored instanceof BigDecimal) {
			return new BigDecimal(text);
		}
		if (stored instanceof LocaleString) {
			return new OrmLocaleValue(text);
		}
		return text;
	}

	private static String errors(OperationResult result) {
		List<String> texts = new ArrayList<>();
		for (ValidationErrorInfo e : result.getAllErrorInfo()) {
			texts.add(e.getMessage());
		}
		return texts.isEmpty() ? String.valueOf(result.getMessage()) : String.join("; ", texts);
	}
}
