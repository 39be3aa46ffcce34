// Stand-in for the host platform: opens a form with the view that its show parameter asks for (list,
// bill or plain form).
package kd.bos.mvc.form;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

public final class Forms {
	private Forms() {
	}

	public static FormView create(FormShowParameter parameter) {
		if (parameter instanceof ListShowParameter) {
			return new ListView();
		}
		if (parameter instanceof BillShowParameter) {
			return new BillView();
		}
		return new FormView();
	}

	/** Opens the form; null when a plug-in refused it. */
	public static FormView open(FormShowParameter parameter) {
		FormView view = create(parameter);
		return view.open(parameter) ? view : null;
	}
}
