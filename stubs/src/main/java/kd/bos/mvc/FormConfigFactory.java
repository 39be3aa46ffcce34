// Stand-in for the host platform's API (kd.bos.*): registers a form to be loaded on the server side.
package kd.bos.mvc;

import kd.bos.form.FormShowParameter;

public final class FormConfigFactory {
	private FormConfigFactory() {
	}

	public static void createConfig(FormShowParameter parameter) {
		SessionManager.getCurrent().putConfig(parameter);
	}
}
