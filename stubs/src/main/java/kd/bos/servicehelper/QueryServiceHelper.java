// Stand-in for the host platform's API (kd.bos.*): queries that return flat rows keyed by each
// selected field's text, or by its alias.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Rows come from Rows.query over the store, and the algoKey arguments are ignored. queryDataSet
 * wraps a list that is already filled rather than a lazy stream.
 */
public final class QueryServiceHelper {
	private QueryServiceHelper() {
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return Rows.query(entity, fields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return Rows.query(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return Rows.query(entity, fields, filters, orderBy, top);
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection rows = Rows.query(entity, fields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, Object pk) {
		return Store.load(entity, pk) != null;
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Store.query(entity, filters).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject row : Rows.query(entity, "id", filters, orderBy, top)) {
			pks.add(row.get("id"));
		}
		return pks;
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
		return queryPrimaryKeys(entity, filters, orderBy, top);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
		return new DataSet(Rows.query(entity, fields, filters, orderBy, -1));
	}
}
