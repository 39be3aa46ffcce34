/*
 * Exports and imports business-role permission data by passing the input parameters unchanged to
 * SubDataPacketCommon's shared role export and import routines, tagged with the business-role type
 * constant, and returning their result as is.
 */
package kd.sys.ricc.common.datapacket.impl;

import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

public class PermBizRoleImpl implements SubDataPacket {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return SubDataPacketCommon.roleExport(sdpInputParams, SubDataPacketCommon.TYPE_PERM_BIZROLE);
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        return SubDataPacketCommon.roleImport(sdpInputParams, SubDataPacketCommon.TYPE_PERM_BIZROLE);
    }
}
