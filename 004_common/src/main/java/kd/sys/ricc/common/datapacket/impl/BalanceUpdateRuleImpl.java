/*
 * Handles export and import for one kind of sub data packet. Export goes to the common XML export
 * helper and import to the common import helper, and both receive the same "bur" code so the two
 * directions stay paired.
 */
package kd.sys.ricc.common.datapacket.impl;

import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

public class BalanceUpdateRuleImpl implements SubDataPacket {
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return SubDataPacketCommon.commonXmlExportPacket(sdpInputParams, "bur");
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        return SubDataPacketCommon.importPacket(sdpInputParams,"bur");
    }
}
