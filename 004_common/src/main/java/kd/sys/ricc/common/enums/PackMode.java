/*
 * Maps the two packing modes, direct add and one-key pack, to their task parameter codes.
 */
package kd.sys.ricc.common.enums;

/**
 * 打包方式，value 为添加数据包任务参数 packmode 的值。
 */
public enum PackMode
{
    // 直接添加到传输包
    ADD_DIRECTLY("1"),

    // 一键打包
    ONE_KEY_PACK("2");

    private String value;

    private PackMode(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
