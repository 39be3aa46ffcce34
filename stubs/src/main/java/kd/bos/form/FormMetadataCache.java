// Stand-in for the host platform's API (kd.bos.*): form configurations.
package kd.bos.form;

public final class FormMetadataCache {
	private FormMetadataCache() {
	}

	public static FormConfig getFormConfig(String formId) {
		return new FormConfig(formId);
	}

	public static FormConfig getListFormConfig(String formId) {
		return new FormConfig(formId);
	}
}
