package kd.sys.ricc.common.enums;

/**
 * 传输包类型，val 为 ricc_datapacket.packettype 的值。
 * 同步按 packettype 降序进行，即元数据、基础资料、配置的顺序。
 */
public enum DataPacketTypeEnum
{
    // 配置数据包
    CONFIG("1"),

    // 基础资料数据包
    BASEDATA("2"),

    // 元数据包
    METADATA("3");

    private String val;

    private DataPacketTypeEnum(String val)
    {
        this.val = val;
    }

    /**
     * Values are single digits, so sorting them as text gives the same descending order.
     */
    public String getVal()
    {
        return val;
    }
}
