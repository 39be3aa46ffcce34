/*
 * Enumerates environment roles by string code, each carrying a localized name, a short explanation
 * and the base-data permission the role grants. getEnumName and getEnumExplain map a code to
 * resource text. The constants call them during class loading, and getName calls getEnumName again
 * to follow the current request language. fromVal turns a stored code back into a constant, and
 * toString joins all four attributes.
 */
package kd.sys.ricc.common.enums;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;

public enum EnvRoleEnum
{
    /**
     * SRC, DEV and NIC grant add-and-change permission, while PRD, UAT and SIT grant none. The
     * constant codes run 0, 1, 2, 4, 5, 6, with no constant for 3.
     */
    SRC(
        getEnumName("0"),
        "0",
        getEnumExplain("0"),
        BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM),

    PRD(getEnumName("1"),
        "1",
        getEnumExplain("1"),
    BaseDataRightEnum.NO_NEWANDCHANGE_PERM),

    UAT(getEnumName("2"),
            "2",
            getEnumExplain("2"),
        BaseDataRightEnum.NO_NEWANDCHANGE_PERM),
    
    SIT(getEnumName("4"),
        "4",
        getEnumExplain("4"),
    BaseDataRightEnum.NO_NEWANDCHANGE_PERM),

    DEV(getEnumName("5"),
        "5",
        getEnumExplain("5"),
        BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM),

    NIC(getEnumName("6"),
        "6",
        getEnumExplain("6"),
        BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM);

    // 枚举属性
    private String name;

    private String val;

    private String explain;
    
    private BaseDataRightEnum perm;
    
  //多语言变化后的locale
    private String localeid;

    /**
     * 
     * @param val
     *            基础配置中心的参数值
     * @return 环境显示的名称
     */
    private static String getEnumName(String val)
    {
        String enumName = "";
        // Codes with no case fall to default and give an empty string rather than null.
        switch (val)
        {
            case "0":
                enumName = ResManager.loadKDString("配置环境", "EnvRoleEnum_0",
                    "sys-ricc-common", new Object[0]);
                break;
            case "1":
                enumName = ResManager.loadKDString("生产环境", "EnvRoleEnum_1",
                    "sys-ricc-common", new Object[0]);
                    break;
            case "2":
                enumName = ResManager.loadKDString("UAT环境", "EnvRoleEnum_14",
                    "sys-ricc-common", new Object[0]);
                break;
            case "4":
                enumName = ResManager.loadKDString("SIT环境", "EnvRoleEnum_4",
                    "sys-ricc-common", new Object[0]);
                break;
            case "5":
                enumName = ResManager.loadKDString("开发环境", "EnvRoleEnum_5",
                    "sys-ricc-common", new Object[0]);
                break;
            case "6":
                enumName = ResManager.loadKDString("非受控环境", "EnvRoleEnum_6",
                    "sys-ricc-common", new Object[0]);
                break;
            default:
                break;
        }
        return enumName;
    }

    /**
     * 
     * @param val
     *            基础配置中心的参数值
     * @return 环境简短说明
     */
    private static String getEnumExplain(String val)
    {
        String enumExplain = "";
        // As in getEnumName, codes with no case give an empty string.
        switch (val)
        {
            case "0":
                enumExplain = ResManager.loadKDString("基础配置源头，不可以做业务操作和测试的数据中心。", "EnvRoleEnum_7",
            "sys-ricc-common", new Object[0]);
                break;
            case "1":
                enumExplain = ResManager.loadKDString("客户正式使用的数据中心。", "EnvRoleEnum_8",
            "sys-ricc-common", new Object[0]);
                break;
            case "2":
                enumExplain = ResManager.loadKDString("仿生产环境的数据中心。", "EnvRoleEnum_9",
            "sys-ricc-common", new Object[0]);
                break;
            case "3":
                enumExplain = ResManager.loadKDString("用于二开集成测试的数据中心。", "EnvRoleEnum_10",
            "sys-ricc-common", new Object[0]);
                break;
            case "4":
                enumExplain = ResManager.loadKDString("用于验证基础配置是否正确的数据中心。", "EnvRoleEnum_11",
            "sys-ricc-common", new Object[0]);
                break;
            case "5":
                enumExplain = ResManager.loadKDString("用于二开环境开发测试的数据中心。", "EnvRoleEnum_12",
            "sys-ricc-common", new Object[0]);
                break;
            case "6":
                enumExplain = ResManager.loadKDString("用于公共演示环境的数据中心。", "EnvRoleEnum_13",
            "sys-ricc-common", new Object[0]);
                break;
            default:
                break;
        }
        return enumExplain;
    }

    // 枚举构造函数
    private EnvRoleEnum(String name, String val, String explain, BaseDataRightEnum perm)
    {
        this.name = name;
        this.val = val;
        this.explain = explain;
        this.perm = perm;
    }

    public String getName()
    {
        // localeid is never assigned in this enum, so it stays null and this comparison is false.
        // The name is therefore reloaded for the request language on every call.
        if (RequestContext.get().getLang().name().equals(localeid))
        {
            return name;
        } else
        {
            return EnvRoleEnum.getEnumName(val);
        }
    }

    public String getVal()
    {
        return val;
    }

    /**
     * Unlike getName, returns the text loaded when the class was initialized.
     */
    public String getExplain()
    {
        return explain;
    }

    public BaseDataRightEnum getPerm()
    {
        return perm;
    }

    public String toString()
    {
        // Uses the name field fixed at load time, not getName. For PRD this joins its name, 1, its
        // explanation and the no-permission text with colons.
        return this.name + ":" + this.val + ":" + this.explain + ":" + this.getPerm().getName();
    }

    public static EnvRoleEnum fromVal(String val){
        // Null, empty and unknown codes, 3 included, return null, so callers must check the
        // result.
        if(!StringUtils.isEmpty(val))
        {
            for(EnvRoleEnum roleEnum : values())
            {
                if(StringUtils.equals(val,roleEnum.getVal()))
                {
                    return roleEnum;
                }
            }
        }
        return null;
    }
}
