// Stand-in for another product's class (the voucher template import dialog of the fi.ai component), whose
// organisation picker filter the centre reads by name: it offers every stored organisation (bos_org), as
// the filter id in [their ids] on the picker's list.
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ImportVchTemplatePlugin {
	public void beforeF7Select(BeforeF7SelectEvent event) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject org : Store.query("bos_org", new QFilter[0])) {
			ids.add(org.getLong("id"));
		}
		((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
	}
}
