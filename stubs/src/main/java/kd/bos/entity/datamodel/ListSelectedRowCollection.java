// Stand-in for the host platform's API (kd.bos.*): the selected rows of a list; serialized as JSON.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
	private static final long serialVersionUID = 1L;

	public ListSelectedRowCollection() {
	}

	public ListSelectedRowCollection(List<ListSelectedRow> rows) {
		super(rows);
	}

	public Object[] getPrimaryKeyValues() {
		Object[] pks = new Object[size()];
		for (int i = 0; i < size(); i++) {
			pks[i] = get(i).getPrimaryKeyValue();
		}
		return pks;
	}

	public ListSelectedRowCollection getBillListSelectedRowCollection() {
		return this;
	}

	public String serialize() {
		JSONArray arr = new JSONArray();
		for (ListSelectedRow r : this) {
			JSONObject o = new JSONObject(true);
			Object pk = r.getPrimaryKeyValue();
			o.put("pk", pk);
			o.put("pkType", pk == null ? null : pk.getClass().getSimpleName());
			o.put("number", r.getNumber());
			o.put("name", r.getName());
			o.put("billNo", r.getBillNo());
			o.put("formID", r.getFormID());
			arr.add(o);
		}
		return arr.toJSONString();
	}

	public static ListSelectedRowCollection deSerialize(String text) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		JSONArray arr = JSON.parseArray(text);
		for (int i = 0; arr != null && i < arr.size(); i++) {
			JSONObject o = arr.getJSONObject(i);
			Object pk = o.get("pk");
			if (pk != null && "Long".equals(o.getString("pkType"))) {
				pk = Long.valueOf(pk.toString());
			} else if (pk != null && "String".equals(o.getString("pkType"))) {
				pk = pk.toString();
			}
			ListSelectedRow r = new ListSelectedRow(pk);
			r.setNumber(o.getString("number"));
			r.setName(o.getString("name"));
			r.setBillNo(o.getString("billNo"));
			r.setFormID(o.getString("formID"));
			rows.add(r);
		}
		return rows;
	}
}
