// Stand-in for the host platform's API (kd.bos.*): a grid over an entry of the form's model.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
	protected int[] selectRows = new int[0];
	protected final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int row) {
		selectRows = new int[] {row};
	}

	public void selectRows(int[] rows, int focus) {
		selectRows = rows.clone();
	}

	public void clearEntryState() {
		selectRows = new int[0];
	}

	public void addHyperClickListener(HyperLinkClickListener l) {
		hyperListeners.add(l);
	}

	/** The user clicks the link in a cell. */
	public void hyperLinkClick(String fieldName, int row) {
		for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
			l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
		}
	}

	public IDataModel getModel() {
		return view == null ? null : view.getModel();
	}
}
