// Stand-in for the host platform's API (kd.bos.*): bill types, kept as bos_billtype records (number, name,
// bizapp = app id); they export as SQL text of their records (kd.bos.host.RecordSql).
package kd.bos.servicehelper.billtype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RecordSql;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.billtype.entity.BillTypeFile;

public final class BillTypeServiceHelper {
	private static final String ENTITY = "bos_billtype";

	private BillTypeServiceHelper() {
	}

	/** The apps' bill types, each as id, number and name. */
	public static List<Map<String, Object>> getBillTypesByAppId(List<String> appIds) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (DynamicObject billType : Store.query(ENTITY, new QFilter[] {new QFilter("bizapp", "in", appIds)})) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", billType.getPkValue());
			row.put("number", billType.getString("number"));
			row.put("name", billType.getString("name"));
			out.add(row);
		}
		return out;
	}

	public static List<BillTypeFile> exportBillTypeByIds(List<String> ids) {
		List<BillTypeFile> files = new ArrayList<>();
		for (String id : ids) {
			DynamicObject billType = Store.load(ENTITY, id);
			if (billType != null) {
				files.add(new BillTypeFile("billtype_" + billType.getString("number"),
						Collections.singletonList(RecordSql.insert(billType).trim())));
			}
		}
		return files;
	}
}
