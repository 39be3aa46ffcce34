// Stand-in for the host platform's API (kd.bos.*): a base data field editor; opening its picker first
// asks its listeners, which may filter or cancel it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> selectListeners = new ArrayList<>();
	private final List<BeforeF7ViewDetailListener> detailListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
		selectListeners.add(l);
	}

	public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener l) {
		detailListeners.add(l);
	}

	/** The user opens the picker: the event after the listeners, or null when one cancelled. */
	public BeforeF7SelectEvent beforeF7Select(int row) {
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, row, null);
		e.setFormShowParameter(new ListShowParameter());
		for (BeforeF7SelectListener l : new ArrayList<>(selectListeners)) {
			l.beforeF7Select(e);
			if (e.isCancel()) {
				return null;
			}
		}
		return e;
	}

	/**
	 * The user opens the picker: after the listeners, a lookup list of the field's base data entity
	 * (metadata form.<id>.ref.<field>) opens; the rows picked there become the field's value.
	 */
	@Override
	public void click() {
		BeforeF7SelectEvent e = beforeF7Select(0);
		if (e == null) {
			return;
		}
		ListShowParameter lp = (ListShowParameter) e.getFormShowParameter();
		lp.setBillFormId(baseEntity());
		lp.setFormId("bos_listf7");
		lp.setLookUp(true);
		lp.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
		lp.setCloseCallBack(new kd.bos.form.CloseCallBack(getClass().getName(), key));
		view.showForm(lp);
	}

	/** The picked rows become the field's value. */
	public void picked(Object returnData) {
		if (!(returnData instanceof kd.bos.entity.datamodel.ListSelectedRowCollection)) {
			return;
		}
		kd.bos.entity.datamodel.ListSelectedRowCollection rows = (kd.bos.entity.datamodel.ListSelectedRowCollection) returnData;
		view.getModel().setValue(key, rows.isEmpty() ? null : kd.bos.host.Store.load(baseEntity(), rows.get(0).getPrimaryKeyValue()));
	}

	/** The field's base data entity (metadata form.<id>.ref.<field>). */
	protected String baseEntity() {
		return kd.bos.host.Metadata.get("form." + view.getFormShowParameter().getFormId() + ".ref." + key);
	}

	/** The user opens the value's detail: false when a listener cancelled. */
	public boolean viewDetail(Object pkId) {
		BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(this, pkId);
		for (BeforeF7ViewDetailListener l : new ArrayList<>(detailListeners)) {
			l.beforeF7ViewDetail(e);
		}
		return !e.isCancel();
	}
}
