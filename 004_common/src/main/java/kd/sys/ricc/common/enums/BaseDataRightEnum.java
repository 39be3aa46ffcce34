/*
 * Lists base-data permission levels, each with a localized description and a string code: 0 none,
 * 1 add and change, 2 change only, -1 not configured.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BaseDataRightEnum
{
    /**
     * The constants call private static helpers while they are built, so each name is loaded from
     * resources once at class load, and getName keeps returning that text.
     */
    NO_NEWANDCHANGE_PERM(
        getNoRightName(),
        "0"),

    HAVE_NEWANDCHANGE_PERM(
        getHaveRightName(),
        "1"),

    // 可以修改基础资料，不能新增
    HAVE_CHANGE_NONEW_PERM(
        getHaveSomeRightName(),
        "2"),

    // 未配置
    NO_DATA(
        getNoData(),
        "-1");

    // 枚举属性
    private String name;

    /**
     * String code that callers compare; NO_DATA uses -1 when no setting exists.
     */
    private String val;

    // 枚举构造函数
    private BaseDataRightEnum(String name, String val)
    {
        this.name = name;
        this.val = val;
    }

    public String getName()
    {
        return name;
    }

    public String getVal()
    {
        return val;
    }

    private static String getNoRightName()
    {
        return ResManager.loadKDString("不允许新增和修改。", "BaseDataRightEnum_0",
            "sys-ricc-common", new Object[0]);
    }

    private static String getHaveRightName()
    {
        return ResManager.loadKDString("允许新增和修改。", "BaseDataRightEnum_1",
            "sys-ricc-common", new Object[0]);
    }

    private static String getHaveSomeRightName()
    {
        return ResManager.loadKDString("允许修改、不允许新增。", "BaseDataRightEnum_2",
            "sys-ricc-common", new Object[0]);
    }


    private static String getNoData()
    {
        return ResManager.loadKDString("还没有配置基础设置新增及修改，请先去实施配置中心->基础配置中心->参数配置 设置。",
            "BaseDataRightEnum_3", "sys-ricc-common", new Object[0]);
    }

}
