/*
 * Exports and imports permission operation rules by passing the input parameters unchanged to
 * SubDataPacketCommon's shared role export and import routines, tagged with the operation-rule
 * type constant, and returning their result as is.
 */
package kd.sys.ricc.common.datapacket.impl;

import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

public class PermOpRuleImpl implements SubDataPacket {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return SubDataPacketCommon.roleExport(sdpInputParams, SubDataPacketCommon.TYPE_PERM_OPRATIONRULE);
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        return SubDataPacketCommon.roleImport(sdpInputParams, SubDataPacketCommon.TYPE_PERM_OPRATIONRULE);
    }
}
