// Stand-in for the host platform's API (kd.bos.*): the platform's Excel export as a schedule task. It
// exports the records of the entity (the rows selected in the list page that started it, or all rows
// the list shows when none is selected) into a workbook in the file service, and writes the export log
// (bos_exportlog: exportstatus "1" when done, downloadurl, total, logs) whose id it leaves in the task's
// custom data ("logid"). A task that fails logs its error with total -1, told from one that found no rows.
package kd.bos.mvc.export;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.host.Workbooks;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;

public class ExportDataTask extends AbstractTask {
	private Map<String, Object> params = new HashMap<>();

	protected String getEntityNumber() {
		return (String) params.get("entitynumber");
	}

	/** The ids to export: the parent list's selection, else its rows, else every stored record. */
	protected List<Object> getAllPkIds() {
		List<Object> pks = new ArrayList<>();
		IFormView parent = SessionManager.getCurrent().getView((String) params.get("parentpageid"));
		if (parent instanceof ListView) {
			ListView list = (ListView) parent;
			for (ListSelectedRow r : list.getSelectedRows()) {
				pks.add(r.getPrimaryKeyValue());
			}
			if (pks.isEmpty()) {
				for (DynamicObject o : list.getRows()) {
					pks.add(o.getPkValue());
				}
			}
			return pks;
		}
		for (DynamicObject o : Store.query(getEntityNumber(), null)) {
			pks.add(o.getPkValue());
		}
		return pks;
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) {
		this.params = params;
		DynamicObject log = Store.newObject("bos_exportlog");
		log.set("entity", getEntityNumber());
		try {
			List<DynamicObject> records = new ArrayList<>();
			for (Object pk : getAllPkIds()) {
				DynamicObject o = Store.load(getEntityNumber(), pk);
				if (o != null) {
					records.add(o);
				}
			}
			log.set("total", records.size());
			if (!records.isEmpty()) {
				byte[] book = Workbooks.write(getEntityNumber(), records);
				String name = getEntityNumber() + "_" + System.currentTimeMillis() + ".xlsx";
				String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/export/" + name, new ByteArrayInputStream(book)));
				log.set("downloadurl", url);
			}
			log.set("logs", "");
			log.set("exportstatus", "1");
		} catch (RuntimeException e) {
			log.set("total", -1);
			log.set("logs", String.valueOf(e.getMessage()));
		}
		Store.save(log);
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, 100, "", Collections.singletonMap("logid", log.getPkValue()));
	}
}
