package kd.sys.ricc.common.microservice;

import java.util.Map;

/**
 * 数据包处理
 */
public interface DataPacketService {

    /**
     * 导出数据包
     *
     * @param param
     * @return
     */
    Map<String, Object> exportPacket(Map<String, Object> param);

    /**
     * 导入数据包
     *
     * @param param
     * @return
     */
    Map<String, Object> importPacket(Map<String, Object> param);

}
