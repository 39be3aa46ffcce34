// Stand-in for the host platform's API (kd.bos.*): an open list of a bill form's stored records. Its
// rows are the records that the list's filters and the plug-ins' setFilter keep, in the order they
// set (else the list's order in metadata, form.<id>.order); the user selects rows by id.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.host.Metadata;
import kd.bos.host.Rows;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends AbstractListView {
	public static final String BILLLIST = "billlistap";
	private final TreeListModel treeModel = new TreeListModel();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private List<DynamicObject> rows = new ArrayList<>();
	private final List<QFilter> columnFilters = new ArrayList<>();

	@Override
	protected String pluginKey() {
		return "form." + getBillFormId() + ".list";
	}

	public String getBillFormId() {
		String bill = ((ListShowParameter) parameter).getBillFormId();
		return bill != null ? bill : parameter.getFormId();
	}

	/** The entity of the bill form (a layout names it with form.<id>.entity). */
	@Override
	public String getEntityId() {
		String entity = Metadata.get("form." + getBillFormId() + ".entity");
		return entity != null ? entity : getBillFormId();
	}

	@Override
	public String getFormId() {
		return getBillFormId();
	}

	public TreeListModel getTreeModel() {
		return treeModel;
	}

	/** A list form always has its toolbar and its grid. */
	@Override
	protected void createControls() {
		super.createControls();
		for (String[] c : new String[][] {{"toolbarap", "Toolbar"}, {BILLLIST, "BillList"}}) {
			if (getControl(c[0]) == null) {
				addControl(c[0], c[1]);
			}
		}
	}

	@Override
	protected void loadData() {
		FilterContainerInitArgs filters = new FilterContainerInitArgs(this);
		BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(this);
		for (AbstractFormPlugin p : plugins()) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).filterContainerInit(filters);
				((AbstractListPlugin) p).beforeCreateListColumns(columns);
			}
		}
		for (kd.bos.filter.FilterColumn c : filters.getFilterColumns().values()) {
			if (c.getDefaultValue() != null) {
				columnFilters.add(columnFilter(c.getFieldName(), c.getDefaultValue()));
			}
		}
		super.loadData();
		refresh();
	}

	/** Reads the rows again: the list's filters, then each plug-in's setFilter. */
	public void refresh() {
		ListShowParameter p = (ListShowParameter) parameter;
		List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
		if (p.getListFilterParameter().getFilter() != null) {
			filters.add(p.getListFilterParameter().getFilter());
		}
		filters.addAll(columnFilters);
		SetFilterEvent e = new SetFilterEvent(this, filters);
		e.setOrderBy(p.getListFilterParameter().getOrderBy());
		for (AbstractFormPlugin plugin : plugins()) {
			if (plugin instanceof AbstractListPlugin) {
				((AbstractListPlugin) plugin).setFilter(e);
			}
		}
		List<DynamicObject> found = Store.query(getEntityId(), e.getQFilters().toArray(new QFilter[0]));
		Object order = treeModel.getQueryParas().get("order");
		Rows.sort(found, e.getOrderBy() != null ? e.getOrderBy() : order != null ? order.toString() : Metadata.get("form." + getBillFormId() + ".order"));
		rows = found;
		DynamicObjectCollection page = new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(getEntityId()), null, found);
		for (AbstractFormPlugin plugin : plugins()) {
			if (plugin instanceof AbstractListPlugin) {
				((AbstractListPlugin) plugin).beforePackageData(new BeforePackageDataEvent(this, page));
			}
		}
		List<Object> ids = new ArrayList<>();
		for (DynamicObject o : found) {
			ids.add(String.valueOf(o.getPkValue()));
		}
		selected.removeIf(r -> !ids.contains(String.valueOf(r.getPrimaryKeyValue())));
	}

	/** A filter column's default value; on a base data column ("field.name") it is the chosen record's id. */
	private QFilter columnFilter(String column, Object value) {
		int dot = column.indexOf('.');
		String field = dot > 0 ? column.substring(0, dot) : column;
		boolean reference = dot > 0 && Metadata.get("form." + getBillFormId() + ".ref." + field) != null;
		return new QFilter(reference ? field : column, "=", value);
	}

	/** The rows the list shows. */
	public List<DynamicObject> getRows() {
		return rows;
	}

	/** The user selects rows by id (nothing selected when empty). */
	public void select(List<String> pks) {
		selected.clear();
		for (String pk : pks) {
			for (DynamicObject o : rows) {
				if (isRow(o, pk)) {
					selected.add(row(o));
				}
			}
		}
	}

	/** The user names a row by its id, or by its number or bill number. */
	private static boolean isRow(DynamicObject o, String key) {
		return String.valueOf(o.getPkValue()).equals(key) || key.equals(o.getString("number")) || key.equals(o.getString("billno"));
	}

	public ListSelectedRow row(DynamicObject o) {
		ListSelectedRow r = new ListSelectedRow(o.getPkValue());
		r.setNumber(o.getString("number"));
		r.setName(o.getString("name"));
		r.setBillNo(o.getString("billno"));
		r.setFormID(getBillFormId());
		return r;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selected;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return selected.isEmpty() ? null : selected.get(selected.size() - 1);
	}

	public Object getFocusRowPkId() {
		ListSelectedRow r = getCurrentSelectedRowInfo();
		return r == null ? null : r.getPrimaryKeyValue();
	}

	/** The user clicks the row with the id: it becomes the selected row and the grid's row click listeners hear it. */
	public void rowClick(String pk) {
		select(java.util.Collections.singletonList(pk));
		ListSelectedRow r = getCurrentSelectedRowInfo();
		if (r == null) {
			out("[tip] no row " + pk);
			return;
		}
		for (kd.bos.list.events.ListRowClickListener l : getBillList().getListRowClickListeners()) {
			l.listRowClick(new kd.bos.list.events.ListRowClickEvent(getBillList(), r));
		}
	}

	@Override
	protected ListSelectedRowCollection selection() {
		return new ListSelectedRowCollection(selected);
	}

	@Override
	protected DynamicObject[] operationData() {
		List<DynamicObject> data = new ArrayList<>();
		for (ListSelectedRow r : selected) {
			DynamicObject o = Store.load(getEntityId(), r.getPrimaryKeyValue());
			if (o != null) {
				data.add(o);
			}
		}
		return data.toArray(new DynamicObject[0]);
	}

	@Override
	public kd.bos.entity.operate.result.OperationResult invokeOperation(String opKey, kd.bos.dataentity.OperateOption option) {
		kd.bos.entity.operate.result.OperationResult result = super.invokeOperation(opKey, option);
		refresh();
		return result;
	}

	/** The user clicks the link of a field in the row with the id; unless a plug-in cancels, the bill opens. */
	public void hyperLinkClick(String fieldName, String pk) {
		DynamicObject row = null;
		int index = -1;
		for (int i = 0; i < rows.size(); i++) {
			// the row by its id, its number or the link's text
			if (isRow(rows.get(i), pk) || pk.equals(String.valueOf(rows.get(i).get(fieldName)))) {
				row = rows.get(i);
				index = i;
			}
		}
		if (row == null) {
			out("[tip] no row " + pk);
			return;
		}
		select(java.util.Collections.singletonList(String.valueOf(row.getPkValue())));
		HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl(BILLLIST), fieldName, index, row(row)));
		for (AbstractFormPlugin p : plugins()) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).billListHyperLinkClick(args);
			}
		}
		if (!args.isCancel()) {
			showBill(row.getPkValue());
		}
	}

	/** Opens the bill of a row (or a new bill when pk is null), after beforeShowBill. */
	public void showBill(Object pk) {
		BillShowParameter bill = new BillShowParameter();
		bill.setFormId(Metadata.get("form." + getBillFormId() + ".billform") != null ? Metadata.get("form." + getBillFormId() + ".billform") : getBillFormId());
		bill.setPkId(pk);
		bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		bill.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
		BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, bill);
		for (AbstractFormPlugin p : plugins()) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).beforeShowBill(e);
			}
		}
		if (!e.isCancel()) {
			showForm(bill);
		}
	}

	@Override
	public void close() {
		if (((ListShowParameter) parameter).isLookUp() && returnData == null && !selected.isEmpty()) {
			returnData = new ListSelectedRowCollection(selected);
		}
		super.close();
	}

	/** The list's control (billlistap) for plug-ins. */
	public BillList getBillList() {
		return getControl(BILLLIST);
	}

	@Override
	protected void childClosed(FormView child) {
		refresh();
	}
}
