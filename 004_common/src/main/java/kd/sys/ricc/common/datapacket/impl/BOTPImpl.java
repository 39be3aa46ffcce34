/*
 * Handles export and import for one kind of sub data packet. Both directions go to the shared
 * SubDataPacketCommon helpers, which receive the same "cr" code, so an exported packet is read
 * back under the code it was written with.
 */
package kd.sys.ricc.common.datapacket.impl;

import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

public class BOTPImpl implements SubDataPacket {

	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		return SubDataPacketCommon.commonXmlExportPacket(sdpInputParams, "cr");
	}

	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		return SubDataPacketCommon.importPacket(sdpInputParams,"cr");
	}
}
