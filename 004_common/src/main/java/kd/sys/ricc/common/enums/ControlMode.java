/*
 * Maps the two control strengths, weak and strong, to the stored configuration mode codes "1" and
 * "2".
 */
package kd.sys.ricc.common.enums;

/**
 * 配置管控模式，mode 为 ricc_initconfig.configtype 的值。
 */
public enum ControlMode
{
    // 弱管控
    WEAK_CONTROL("1"),

    // 强管控
    STRONG_CONTROL("2");

    private String mode;

    private ControlMode(String mode)
    {
        this.mode = mode;
    }

    public String getMode()
    {
        return mode;
    }
}
