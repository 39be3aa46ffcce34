// Stand-in for the host platform's API (kd.bos.*): the print designer's template store: bos_printmeta
// records (number, name, form, data), each listed by a bos_manageprinttpl row (printtplid = the template,
// form, type "B" for a template of the current designer).
package kd.bos.print.business.metedata.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;

public class PrintTplService {
	private static final String TEMPLATE = "bos_printmeta";
	private static final String MANAGE = "bos_manageprinttpl";

	/** The template with the id, or null. */
	public PrintTplMetaXml load(String id) {
		DynamicObject tpl = Store.load(TEMPLATE, id);
		if (tpl == null) {
			return null;
		}
		PrintTplMetaXml meta = new PrintTplMetaXml();
		meta.setNumber(tpl.getString("number"));
		meta.setName(tpl.getString("name"));
		meta.setForm(tpl.getString("form"));
		meta.setData(tpl.getString("data"));
		return meta;
	}

	/** Stores the template, over the one with its number if there is one, and lists it; its id. */
	public Object save(PrintTplMetaXml meta) {
		List<DynamicObject> same = Store.query(TEMPLATE, new QFilter[] {new QFilter("number", "=", meta.getNumber())});
		DynamicObject tpl = same.isEmpty() ? Store.newObject(TEMPLATE) : same.get(0);
		tpl.set("number", meta.getNumber());
		tpl.set("name", meta.getName());
		tpl.set("form", meta.getForm());
		tpl.set("data", meta.getData());
		Store.save(tpl);
		if (Store.query(MANAGE, new QFilter[] {new QFilter("printtplid", "=", tpl.getPkValue())}).isEmpty()) {
			DynamicObject row = Store.newObject(MANAGE);
			row.set("printtplid", tpl);
			row.set("form", meta.getForm());
			row.set("type", "B");
			Store.save(row);
		}
		return tpl.getPkValue();
	}
}
