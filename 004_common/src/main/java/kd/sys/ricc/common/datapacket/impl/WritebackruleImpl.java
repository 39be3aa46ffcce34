/*
 * Provides the writeback-rule data packet by handing export and import to the shared
 * SubDataPacketCommon routines under the "wb" type code, which selects the writeback rule handling
 * there.
 */
package kd.sys.ricc.common.datapacket.impl;

import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

public class WritebackruleImpl implements SubDataPacket {

	/**
	 * 导出数据包
	 */
	@Override
	public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		return SubDataPacketCommon.commonXmlExportPacket(sdpInputParams, "wb");
	}

	/**
	 * 导入数据包
	 */
	@Override
	public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
		return SubDataPacketCommon.importPacket(sdpInputParams, "wb");
	}

}
