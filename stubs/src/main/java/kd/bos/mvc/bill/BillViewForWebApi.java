// Stand-in for the host platform's API (kd.bos.*): a bill view without a client, for web APIs.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;

public class BillViewForWebApi extends BillView {
	public BillViewForWebApi() {
		setHeadless(true);
	}

	public void initialize(FormShowParameter parameter) {
		open(parameter);
	}
}
