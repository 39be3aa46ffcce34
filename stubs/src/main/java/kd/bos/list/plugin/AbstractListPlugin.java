// Stand-in for the host platform's API (kd.bos.*): the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
	public ListSelectedRowCollection getSelectedRows() {
		return ((IListView) getView()).getSelectedRows();
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void filterContainerInit(FilterContainerInitArgs e) {
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
	}

	public void beforePackageData(BeforePackageDataEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs e) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	public void billClosedCallBack(BillClosedCallBackEvent e) {
	}

	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
	}
}
