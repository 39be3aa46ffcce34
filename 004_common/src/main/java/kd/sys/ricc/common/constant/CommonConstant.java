/*
 * Shared string keys for the ricc modules: form and entity ids, database table names, field keys,
 * ORM select lists, permission item ids, operation keys, page-parameter keys and resource app
 * names. Almost every member is a compile-time constant. The get... methods instead call
 * ResManager.loadKDString with a resource key and an app name, so their text is looked up on each
 * call rather than fixed when the class loads. The private constructor leaves the class usable
 * only through its static members.
 */
package kd.sys.ricc.common.constant;

import kd.bos.dataentity.resource.ResManager;

/*
 * <pre>
 * 公共常量
 * </pre>
 */
public final class CommonConstant {
    
	/**
	 * Form id of the data packet bill; DATAPACKET below is a separate, shorter key and cannot
	 * stand in for it.
	 */
	public static final String DATAPACKET_FORMID = "ricc_datapacket";

    /*
     * 实体标识
     */
	/*数据包*/
	public static final String DATAPACKET = "datapacket";

	/*目标账套*/
	public static final String RICC_DESTACCOUNT = "ricc_destaccount";

	/*目的数据中心*/
	public static final String DESTDATACENTER = "destdatacenter";

    // 初始化配置单据标识
    public final static String INITCONFIG_FORM = "ricc_initconfig";

    // 数据同步和传输进度表单标识
    public final static String DATA_PORGTESS = "ricc_syncdataprogress";
    
    // 我要选包一键打包表单标识
    public final static String ONEKEYPACK_PORGTESS = "ricc_onekeypack";

	// 我要快传表单标识
	public final static String FAST_TRANSFER = "ricc_fasttransfer";

    /*
     * 实体分录标识
     */
    public static final String DATAPACKETENTRY = "subdatapacket";

    /*
     * 数据包单据布局实体标识
     */
    public static final String DATAPACKE_LAYOUT = "ricc_datapacket_lo";

    // 数据包上传单据标识
    public static final String PACKET_UPLOAD_FORM = "ricc_packageupload";

    // 数据配置项目实体标识
    public static final String RICC_CONFIGITEMS = "ricc_configitems";

    // 数据包配置树实体标识
    public static final String RICC_CONFIGTREE = "ricc_configtree";

    // 基础资料对象配置实体标识
    public static final String RICC_BASEDATA_ITEM = "ricc_basedata_item";

    // 应用管控实体标识
    public static final String RICC_APPCONTROLLEDLIST = "ricc_appcontrolledlist";

    //内容弹窗
    public static final String RICC_SHOWCONTENT_DIALOG = "ricc_show_content_dialog";

    //选包进度表
    public static final String RICC_ADDPACKETPROGRESS = "ricc_addpacketprogress";

    // 方案管理实体标识
    public static final String RICC_SCHEMECONFIG = "ricc_schemeconfig";

    public static final String FORM_TYPE_FORM = "bos_dynamicform";
    public static final String FORM_TYPE_STANDLIST = "bos_list";
    public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";
    public static final String FORM_TYPE_TREELIST = "bos_treelist";

    public static final String CUSTOM = "custom";

    /*
     * 子数据包对应的表名
     */
    public static final String SUBDATAPAKETTABLE_NAME = "t_ricc_subdatapacket";

    /*
     * 传输任务对应的表名
     */
    public static final String TRANSFERTASK_NAME = "t_ricc_transfertask";

    /*
     * 传输任务分录对应的表名
     */
    public static final String TRANSFERTASKENTRY_NAME = "t_ricc_datatransfer";

    /*
     * 单据标识
     */
    public static final String BILL_ID = "id";
    /**
     * BILL_NO ("billno") and BILL_NUMBER ("number") are distinct field keys, as are BILL_STATUS
     * and BASE_STATUS, so the constant used must match the field the target entity actually has.
     */
    public static final String BILL_NAME = "name";
    public static final String BILL_NO = "billno";
    public static final String BILL_NUMBER = "number";
    public static final String BILL_STATUS = "billstatus";
    public static final String BASE_STATUS = "status";

    /*
     * 附件域标识
     */
    public static final String ATTKEY = "subdatapacketfile";
    public static final String FILE_NAME = "filename";


    public static final String BILL_ENABLE = "enable";
    public static final String BILL_GROUP = "group";
    public static final String BILL_PARENT = "parent";
    public static final String BILL_LONGNUMBER = "longnumber";

    /*
     * 主表字段
     */
    public static final String ORIGIN_DATACENTER = "srcdatacenter";
    /**
     * Holds the same string as DESTDATACENTER, so either constant names the same field.
     */
    public static final String DEST_DATACENTER = "destdatacenter";
    public static final String ALLOW_CHANGE = "allowchange";
    public static final String CREATETIME = "createtime";
    public static final String TRANSFER_STATUS = "transferstatus";
    public static final String TRANSFER_TYPE = "transfertype";

    /*
     * 数据包中记录同步状态
     */
    public static final String PACKET_SYNSTATUS = "syncstate";
    /**
     * Entry-level counterparts of PACKET_SYNSTATUS: each sub-packet row carries its own sync state
     * and update time, apart from the header state.
     */
    public static final String SUBPACKET_SYNUPDATETIME = "entryupdatetime";
    public static final String SUBPACKET_SYNSTATUS = "entrysyncstate";


    /*
     * 配置项配置字段标识
     */
    public static final String ORDER_FIELD = "orderfield";
    /*
     * 基础参数字段标识
     */
    public static final String TARGET_DATACENTER = "targetdatacenter";
    public static final String TARGET_DATACENTER_USER = "targetdatacenteruser";
    public static final String EVNTYPE = "evntype";



    public static final String PAGE_FIELD = "page";
    public static final String RIGHTPAGE_FIELD = "rightpage";

    /*
     * 应用标识
     */
    public static final String APP_RICC = "ricc";
    public static final String APP_BOS = "bos";

    /*
     * 预置数据的创建者和创建时间
     */
    public static final long PREINS_CREATOR_ID = 1L;
    public static final long PREINS_CREATE_TIME = 1533722888L;

    /*
     * 是否预置标识
     */
    public static final String IS_PRESET = "ispreset";

    /*
     * 是否管控
     */
    public static final String CONTROLLED = "controlled";

    public static final String CANEXPORTALL = "canexportall";

    public static final String EXPORT_FILTERS = "exportfilters";

    public static final String EXPORT_FILTERS_TAG = "exportfilters_tag";

    public static final String EXPORT_FILTERS_DESC = "exportfiltersdesc";

    public static final String ENTITY_TYPE = "entityType";

    /**
     * Comma-separated field list for ORM queries on configuration items. A dotted path reads a
     * property of the referenced page, and the alias after it, written with or without "as",
     * becomes the result column name; for example, page.number comes back as formid. Renaming an
     * alias changes the column name that every reader of the result must use.
     */
    public static final String CONFIG_SELECTFILEDS =
            "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam";

    /**
     * Like CONFIG_SELECTFILEDS but for base data items: the app comes back as appid, read from
     * page.bizappid.number rather than page.bizappid. It also reads canexcel in place of the
     * dependency, plugin and import-type fields.
     */
    public static final String BDITEM_SELECTFILEDS =
            "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam";

    public static final String CONTROLLEDLIST_SELECTFILEDS =
            "id,app,page,perm,opuser,createtime";

    /*
     * 权限点
     */
    public static final String QUERY_PERM = "47150e89000000ac";
    /**
     * Permission item ids are opaque literals that must match the stored ids exactly. SAVE_PERM
     * and ONEKEYPACK_PERM have a different shape from the rest, so no id here can be derived from
     * another.
     */
    public static final String ADD_PERM = "47156aff000000ac";
    public static final String EDIT_PERM = "4715a0df000000ac";
    public static final String DELETE_PERM = "4715e1f1000000ac";
    public static final String DISABLE_PERM = "47160c2b000000ac";
    public static final String ENABLE_PERM = "4730fc5d000000ac";
    public static final String COPY_PERM = "4730fc9f000020ae";
    public static final String SAVE_PERM = "0=KX5+QVF5+R";
    public static final String IMPORT_PERM = "4730fc9f000003ae";
    public static final String EXPORT_PERM = "4730fc9f000004ae";
    public static final String ONEKEYPACK_PERM = "2EQ14YWDAHC7";

    /*
     * 操作标识
     */
    public static final String NEW_OPKEY = "new";
    /**
     * Operation keys; EXPORT_OPKEY and IMPORT_OPKEY are "exportlist" and "importdata", not the
     * words in their constant names.
     */
    public static final String SAVE_OPKEY = "save";
    public static final String DELETE_OPKEY = "delete";
    public static final String MODIFY_OPKEY = "modify";
    public static final String COPY_OPKEY = "copy";
    public static final String ADDNEW_OPKEY = "addnew";
    public static final String REFRESH_OPKEY = "refresh";
    public static final String DISABLE_OPKEY = "disable";
    public static final String ENABLE_OPKEY = "enable";
    public static final String EXPORT_OPKEY = "exportlist";
    public static final String IMPORT_OPKEY = "importdata";

    /*
     * 单据状态
     */
    public static final String BILLSTATUS_A = "A";
    /**
     * Bill status codes are single-letter strings, not an enum, so they must be compared with
     * equals.
     */
    public static final String BILLSTATUS_B = "B";
    public static final String BILLSTATUS_C = "C";


    /**
     * Page-parameter key telling where the data packet form was opened from; the two constants
     * after it are the values declared for it.
     */
    public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";
    public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";
    public static final String DATAPACKET_OPEN_FROM_METADATA = "openFromMetadata";
    
    /**
     * Returns the text under resource key CommonConstant_7, looked up on each call so it follows
     * the current language. The empty argument array means nothing is substituted into the text.
     */
    public static String getMsgTransferPacketName() {
        return ResManager.loadKDString("传输包", "CommonConstant_7", "sys-ricc-common", new Object[0]);
    }

    /**
     * Same lookup pattern as getMsgTransferPacketName, with key CommonConstant_8.
     */
    public static String getMsgTransferTaskName() {
        return ResManager.loadKDString("传输任务", "CommonConstant_8", "sys-ricc-common", new Object[0]);
    }

    public static final String PATH_SUFFIX = "/";

    /**
     * Page-parameter keys, camel-cased unlike the field keys above; a form reading a parameter has
     * to use the same key the opener stored it under.
     */
    public static final String SELECTED_PACKET = "selectedPacket";

    public static final String SELECTED_DATA = "selectedData";

    public static final String RICC_FORM_ID = "riccFormId";

    public static final String GUIDE_ID = "guideId";

    public static final String PAGE_TYPE = "pageType";

    public static final String MODEL_TYPE = "riccModelType";

    public static final String CUST_PARAM_PAGE = "custParamPage";

    public static final String RICC_SELECTEDID = "riccSelectedId";

    public static final String RICC_SELECTEDNAME = "riccSelectedName";

    public static final String RICC_SELECTEDNUMBER = "riccSelectedNumber";

    public static final String SELECTPACKET_ACTIONID = "select_packet";

    public static final String BOS_APP_BLACKLIST = "bos_app_blacklist";

    public static final String RICC_APPID = "1KBEY0C69Q92";

    public static final String RICC_TRANSFERPROGRESS = "ricc_transferprogress";

    public static final String SELECTROWS = "selectRows";

    public static final String RICC_TRANSFERTASK = "ricc_transfertask";

    public static final String TRANSFERTASK_ENTRY = "datapackettrans";

    public static final String TRANSFER_SUCCESS = "success";

    /*分录字段*/
    public static final String CUSTPARAM = "custparam";
    /*传输方式*/
    public static final String OP_TRANSFERONLINE = "transferonline";

    /**
     * Same value as TransferType.TRANSFERANDSYN, so strings built from either constant compare
     * equal.
     */
    public static final String OP_TRANSFERANDSYN = "transferandsyn";

    public static final int ADDPACKTBYSCHEDULE_NUM = 1000;
    public static final int SQL_IN_QUERY_NUM = 200;

    /**
     * Row format for a selected-item listing: three positional arguments separated by two tabs
     * each, then a space and the platform line separator. For example,
     * String.format(SELECTED_FORMAT, 1, "A01", "Cash") gives "1\t\tA01\t\tCash " plus the line
     * separator, which lines up under the getSelectedTitle columns.
     */
    public static final String SELECTED_FORMAT = "%1$s\t\t%2$s\t\t%3$s %n";

    public static final String SELECTED_INFO = "selectedInfo";



    /**********获取AppName************/
    public static final String RICC_COMMON = "sys-ricc-common";
    /**
     * Resource app names passed to ResManager; RICC_BUSINESS is the only one with a bamp- prefix
     * rather than sys-.
     */
    public static final String RICC_OPPLUGIN = "sys-ricc-opplugin";
    public static final String RICC_FORMPLUGIN = "sys-ricc-formplugin";
    public static final String RICC_BUSINESS = "bamp-ricc-business";


    public static final String ENTITYNAME = "entityname";
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String GUIDENUMBER = "guidenumber";
    public static final String PACKET_TYPE = "packettype";

    /**
     * Header row for the SELECTED_FORMAT listing, with columns for the sequence number, then "%1$s
     * code" and "%2$s name", so the caller must format it with a word for each placeholder. The
     * header always ends in \r\n, while rows end in %n, which is only \n on Linux.
     */
    public static String getSelectedTitle() {
        return ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称\r\n", "CommonConstant_12", RICC_COMMON, new Object[0]);
    }


    /**
     * The loaded text keeps its single %s placeholder for the file name, because loadKDString
     * receives an empty argument array; the caller has to fill it.
     */
    public static String getImportFileErrorTip() {
        return ResManager.loadKDString("导入[%s]文件时发生未知错误。", "CommonConstant_10", RICC_COMMON, new Object[0]);
    }

    /**
     * Like getImportFileErrorTip, the returned text still contains one %s, which the caller fills
     * with the name of what failed to export.
     */
    public static String getExportFileErrorTip() {
        return ResManager.loadKDString("导出[%s]发生未知错误。", "CommonConstant_11", RICC_COMMON, new Object[0]);
    }

    /**
     * Fully qualified class names held as strings, so this module needs no compile-time dependency
     * on those classes; if one of them is renamed, the compiler will not catch it.
     */
    public static final String BOS_EXPORT_TASK_CLICK = "kd.bos.form.plugin.expt.ExportTaskClick";

    public static final String BOS_EXPORT_DATATASK = "kd.bos.mvc.export.ExportDataTask";
    public static final String RICC_EXPORTALL_DATATASK = "kd.bamp.ricc.dynamic.task.RiccExportDataTask";

    /**
     * IMPORT_TEMPLATEID and PAGEENTERPARAMS repeat field names that also appear in
     * CONFIG_SELECTFILEDS and BDITEM_SELECTFILEDS. If one is changed without the other, the key no
     * longer matches the queried column.
     */
    public static final String IMPORT_TEMPLATE = "importtemplate";
    public static final String IMPORT_TEMPLATEID = "importtemplateid";
    public static final String PAGEENTERPARAMS = "pageenterparam";
    public static final String RICC_VERSION = "ricc_version";


    /****版本号 ****/
    public static final String PACKET_VERSION = "packetversion";
    public static final String PACKET_VERSION_NUMBER = "packetversion_number";
    /*
     * 私有构造方法，防止外部被构造
     */
    private CommonConstant() {
    }
}
