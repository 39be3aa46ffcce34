package kd.sys.ricc.common.enums;

/**
 * 环境管控配置项，value 为 ricc_initconfig.enventry 分录的字段标识。
 */
public enum ConfigControlItems
{
    // 是否可以创建传输包
    CAN_CREATE_PACKET("cancreatepacket"),

    // 是否可以添加到传输包
    CAN_ADD_PACKET("canaddpacket"),

    // 是否可以下载传输包
    CAN_DOWNLOAD_PACKET("candownloadpacket"),

    // 是否可以上传传输包
    CAN_UPLOAD_PACKET("canuploadpacket"),

    // 是否可以远程同步
    CAN_REMOTE_SYNC("canremotesync"),

    // 是否可以一键打包
    CAN_ONEKEY_PACK("canonekeypack"),

    // 是否可以元数据打包
    CAN_META_PACK("canmetapack"),

    // 上传传输包的数据状态：audit 为只接受已审核的数据且不允许重复上传
    UPLOAD_PACKET_STATUS("uploadpacketstatus"),

    // 变更权限类型，值为 BaseDataRightEnum 的 val
    CHANGE_PERM_TYPE("changepermtype");

    /**
     * Used as the field key when reading the env entry, so changing a value breaks the lookup of
     * that setting.
     */
    private String value;

    private ConfigControlItems(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
