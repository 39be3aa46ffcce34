package kd.sys.ricc.common.datapacket;

import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;

/**
 * @description: 传输包子包结构描述抽象接口(每种类型的子包都需要实现)
 */
public interface SubDataPacket {

    //子包导出过程
    SdpOutputParams exportPacket(SdpInputParams inputParams);

    //子包导入过程
    SdpOutputParams importPacket(SdpInputParams inputParams);
}
