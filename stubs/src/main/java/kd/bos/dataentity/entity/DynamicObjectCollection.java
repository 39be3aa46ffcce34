// Stand-in for the host platform's API (kd.bos.*): the rows of an entry, or a list of objects.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;
	private transient DynamicObject parent;

	public DynamicObjectCollection() {
		this(new DynamicObjectType("row"), null);
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = (DynamicObject) parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, List<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject getParent() {
		return parent;
	}

	void setParent(DynamicObject parent) {
		this.parent = parent;
	}

	public DynamicObject getRootEntity() {
		DynamicObject p = parent;
		while (p != null && p.getParent() != null) {
			p = p.getParent();
		}
		return p;
	}

	/** Adds a new row of this collection's type, with the next {@code seq}. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		row.set("seq", size() + 1);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}
}
