// Stand-in for the host platform's API (kd.bos.*): an open bill; with a pk it loads the stored object.
// Its refresh operation loads the stored object again and binds it.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
	@Override
	protected void loadData() {
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (pk != null && !"".equals(pk.toString()) && load(pk)) {
			return;
		}
		super.loadData();
	}

	/** Loads the stored object into the model and fires afterLoadData. */
	public boolean load(Object pk) {
		if (!model.load(pk)) {
			return false;
		}
		for (AbstractFormPlugin p : plugins()) {
			p.afterLoadData(new EventObject(this));
		}
		return true;
	}

	@Override
	public OperationResult invokeOperation(String opKey, OperateOption option) {
		if (!"refresh".equals(opKey)) {
			return super.invokeOperation(opKey, option);
		}
		if (load(model.getPKValue())) {
			for (AbstractFormPlugin p : plugins()) {
				p.afterBindData(new EventObject(this));
			}
		}
		return new OperationResult();
	}
}
