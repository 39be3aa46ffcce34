/*
 * Names the two ways a microservice call can hand over a file: a temporary file address or raw
 * bytes.
 */
package kd.sys.ricc.common.enums;

/**
 * 微服务传输文件的方式，value 为配置项微服务配置 filetransfertype 的值。
 */
public enum FileTransferType
{
    // 临时文件地址
    TempFile("TempFile"),

    // 字节数组
    ByteArray("ByteArray");

    private String value;

    private FileTransferType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
