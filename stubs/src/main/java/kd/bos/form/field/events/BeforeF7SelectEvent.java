// Stand-in for the host platform's API (kd.bos.*): a base data field's picker is about to open.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int row;
	private final Object value;
	private FormShowParameter formShowParameter;
	private final List<QFilter> customQFilters = new ArrayList<>();
	private boolean cancel;

	public BeforeF7SelectEvent(FieldEdit source, int row, Object value) {
		super(source);
		this.row = row;
		this.value = value;
	}

	public int getRow() {
		return row;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Only the key, in a bare property; the platform gives the field's own.
	 */
	public IDataEntityProperty getProperty() {
		DynamicProperty p = new DynamicProperty();
		p.setName(((FieldEdit) getSource()).getKey());
		return p;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	public void setFormShowParameter(FormShowParameter formShowParameter) {
		this.formShowParameter = formShowParameter;
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
