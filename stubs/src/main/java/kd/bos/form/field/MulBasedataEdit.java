// Stand-in for the host platform's API (kd.bos.*): a multi-select base data field editor.
package kd.bos.form.field;

import kd.bos.orm.query.QFilter;

public class MulBasedataEdit extends BasedataEdit {
	private QFilter filter;

	public void setQFilter(QFilter filter) {
		this.filter = filter;
		state.put("filter", String.valueOf(filter));
	}

	@Override
	public void click() {
		kd.bos.form.field.events.BeforeF7SelectEvent e = beforeF7Select(0);
		if (e == null) {
			return;
		}
		if (filter != null) {
			e.getCustomQFilters().add(filter);
		}
		kd.bos.list.ListShowParameter lp = (kd.bos.list.ListShowParameter) e.getFormShowParameter();
		lp.setBillFormId(kd.bos.host.Metadata.get("form." + view.getFormShowParameter().getFormId() + ".ref." + key));
		lp.setFormId("bos_listf7");
		lp.setLookUp(true);
		lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
		lp.setCloseCallBack(new kd.bos.form.CloseCallBack(getClass().getName(), key));
		view.showForm(lp);
	}

	/** The picked rows become the field's rows, each holding its record under "fbasedataid". */
	@Override
	public void picked(Object returnData) {
		if (!(returnData instanceof kd.bos.entity.datamodel.ListSelectedRowCollection)) {
			return;
		}
		String entity = kd.bos.host.Metadata.get("form." + view.getFormShowParameter().getFormId() + ".ref." + key);
		kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection value = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection();
		for (kd.bos.entity.datamodel.ListSelectedRow r : (kd.bos.entity.datamodel.ListSelectedRowCollection) returnData) {
			kd.bos.dataentity.entity.DynamicObject row = value.addNew();
			row.set("fbasedataid", kd.bos.host.Store.load(entity, r.getPrimaryKeyValue()));
		}
		view.getModel().setValue(key, value);
	}
}
