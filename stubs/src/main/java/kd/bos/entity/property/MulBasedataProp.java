// Stand-in for the host platform's API (kd.bos.*): a multi-select base data field; its rows hold the
// references under "fbasedataid".
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public String getNumberProp() {
		return "number";
	}
}
