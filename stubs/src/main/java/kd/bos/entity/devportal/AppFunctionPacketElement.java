// Stand-in for the host platform's API (kd.bos.*): a function group of an app (a row of its
// "functionpackets" entry: id, name, type; type "1" is the app's root group).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppFunctionPacketElement {
	private final String id;
	private final LocaleString name;
	private final String type;

	public AppFunctionPacketElement(String id, LocaleString name, String type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public LocaleString getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
