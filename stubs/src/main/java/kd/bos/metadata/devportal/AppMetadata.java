// Stand-in for the host platform's API (kd.bos.*): an app's design, read from its bos_devportal_bizapp
// record (number, name, bizcloud, devtype, masterid, inheritpath, industry, entry "functionpackets").
package kd.bos.metadata.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;

public class AppMetadata {
	private final DynamicObject app;

	public AppMetadata(DynamicObject app) {
		this.app = app;
	}

	public String getNumber() {
		return app.getString("number");
	}

	public LocaleString getName() {
		LocaleString name = app.getLocaleString("name");
		return name != null ? name : new LocaleString(getNumber());
	}

	public String getBizCloudID() {
		return app.getString("bizcloud");
	}

	public String getDevType() {
		return app.getString("devtype");
	}

	public String getMasterId() {
		return app.getString("masterid");
	}

	public String getInheritPath() {
		return app.getString("inheritpath");
	}

	public String getIndustryId() {
		return app.getString("industry");
	}

	public List<AppFunctionPacketElement> getAppFunctionPackets() {
		List<AppFunctionPacketElement> out = new ArrayList<>();
		for (DynamicObject row : app.getDynamicObjectCollection("functionpackets")) {
			out.add(new AppFunctionPacketElement(row.getString("id"), row.getLocaleString("name"), row.getString("type")));
		}
		return out;
	}
}
