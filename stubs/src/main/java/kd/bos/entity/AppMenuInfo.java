// Stand-in for the host platform's API (kd.bos.*): a menu of an app (a row of its "menus" entry: id, form).
package kd.bos.entity;

public class AppMenuInfo {
	private final String id;
	private final String formId;

	public AppMenuInfo(String id, String formId) {
		this.id = id;
		this.formId = formId;
	}

	public String getId() {
		return id;
	}

	public String getFormId() {
		return formId;
	}
}
