// Stand-in for the host platform's API (kd.bos.*): a multi-select base data field editor.
package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MulBasedataEdit extends BasedataEdit {
	private QFilter filter;

	public void setQFilter(QFilter filter) {
		this.filter = filter;
		state.put("filter", String.valueOf(filter));
	}

	/** The picker also keeps to the filter the plug-in set on the field. */
	@Override
	public BeforeF7SelectEvent beforeF7Select(int row) {
		BeforeF7SelectEvent e = super.beforeF7Select(row);
		if (e != null && filter != null) {
			e.getCustomQFilters().add(filter);
		}
		return e;
	}

	/** The picked rows become the field's rows, each holding its record under "fbasedataid". */
	@Override
	public void picked(Object returnData) {
		if (!(returnData instanceof ListSelectedRowCollection)) {
			return;
		}
		MulBasedataDynamicObjectCollection value = new MulBasedataDynamicObjectCollection();
		for (ListSelectedRow r : (ListSelectedRowCollection) returnData) {
			DynamicObject row = value.addNew();
			row.set("fbasedataid", Store.load(baseEntity(), r.getPrimaryKeyValue()));
		}
		view.getModel().setValue(key, value);
	}
}
