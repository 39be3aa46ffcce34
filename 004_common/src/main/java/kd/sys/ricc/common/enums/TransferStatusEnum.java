/*
 * Enumerates data-center transfer states with string codes 0 to 4 and localized names. Each
 * constant loads its name once at class load through the getMsg helpers. getName maps the code to
 * fresh text through getEnumName, while toString returns the text from load time. fromVal looks a
 * constant up by its code.
 */
package kd.sys.ricc.common.enums;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

/**
 * Description【代码说明】: 数据中心传输状态枚举
 * 枚举数据仅由数据中心添加，外部直接引用
 * <pre>
 * </pre>
 * 
 */

public enum TransferStatusEnum
{
/*
* “0”：传输成功(完全执行成功)
“1”：传输失败(执行失败)
“2”：未传输
“3”：同步未成功(已经部分成功)
“4”：同步成功(已经传输)
* */
    SUCCESS(
        getMsgSuccess(),
        "0"),

    FAILED(getMsgFailed(),
        "1"),

    NOTSTART(getMsgNotStart(),
            "2"),

    SYN_FAILED(getMsgSynFailed(),
        "3"),
    SYN_SUCCESS(getMsgSynSuccess(),
            "4");

    // 枚举属性
    private String name;

    private String val;

    //多语言变化后的locale
    private String localeid;

    // 枚举构造函数
    private TransferStatusEnum(String name, String val)
    {
        this.name = name;
        this.val = val;
    }

    private static String getMsgSuccess()
    {
        return ResManager.loadKDString("传输成功", "TransferStatusEnum_0",
            "sys-ricc-common", new Object[0]);
    }

    private static String getMsgFailed()
    {
        return ResManager.loadKDString("传输失败", "TransferStatusEnum_1",
            "sys-ricc-common", new Object[0]);
    }

    private static String getMsgNotStart()
    {
        return ResManager.loadKDString("未传输", "TransferStatusEnum_2",
            "sys-ricc-common", new Object[0]);
    }

    private static String getMsgSynFailed()
    {
        return ResManager.loadKDString("同步未成功", "TransferStatusEnum_3",
            "sys-ricc-common", new Object[0]);
    }

    private static String getMsgSynSuccess()
    {
        return ResManager.loadKDString("同步成功", "TransferStatusEnum_4",
            "sys-ricc-common", new Object[0]);
    }

    /**
     * An instance method that reads only its argument; unknown codes return null rather than the
     * empty string the switch starts from.
     */
    private String getEnumName(String val)
    {
        String nameStr = "";
        switch (val)
        {
            case "0":
                nameStr = getMsgSuccess();
                break;
            case "1":
                nameStr = getMsgFailed();
                break;
            case "2":
                nameStr = getMsgNotStart();
                break;
            case "3":
                nameStr = getMsgSynFailed();
                break;
            case "4":
                nameStr = getMsgSynSuccess();
                break;
            default:
                return null;
        }
        return nameStr;
    }

    public String getName()
    {
        // localeid is never set in this enum, so this takes the else branch and reloads the name
        // for the request language on each call.
        if (RequestContext.get().getLang().name().equals(localeid))
        {
            return name;
        } else
        {
            return getEnumName(val);
        }
    }

    public String getVal()
    {
        return val;
    }

    public String toString()
    {
        // Returns the name loaded at class initialization, which can differ from getName once the
        // request language changes.
        return this.name;
    }

    public static TransferStatusEnum fromVal(String val)
    {
        // Compares through val.equals, so a null code throws a NullPointerException, while an
        // unknown code returns null.
        for (TransferStatusEnum status : values())
        {
            if (val.equals(status.getVal()))
            {
                return status;
            }
        }
        return null;
    }

}
