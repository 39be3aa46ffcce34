/*
 * Implements the sub-data-packet contract for reconciliation as a no-op: export and import both
 * ignore their input and return a freshly built SdpOutputParams on which nothing is set.
 */
package kd.sys.ricc.common.datapacket.impl;

import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

public class ReconciliationImpl implements SubDataPacket {
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        return sdpOutputParams;
    }
}
