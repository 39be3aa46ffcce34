/*
 * Entity ids and field keys for the ricc operation log, plus coded values for its task type and
 * state fields. Task types are ints from 0 to 3, while states are the strings "1" to "4". A state
 * must therefore be compared as a string and a type as a number.
 */
package kd.sys.ricc.common.constant;

/*
 * <pre>
 * 日志常量
 * </pre>
 */
public final class LogConstant {

    /* 数据操作日志*/
    public static final String RICC_LOG = "ricc_log";

    public static final String RICC_BASEDATA_LOG = "ricc_basedata_log";


    /*单据编号*/
    public static final String RICC_BILLNO = "billno";

    /*名称*/
    public static final String RICC_NAME = "name";

    /*操作人*/
    public static final String RICC_OPUSER = "opuser";

    /*操作时间*/
    public static final String RICC_OPTIME = "optime";

    /*操作结束时间*/
    public static final String RICC_OPENDTIME = "opendtime";

    /*耗时*/
    public static final String RICC_USETIME = "usetime";

    /*任务类型 0：同步  1：传输  2：数据包  3：加入数据包*/
    public static final String RICC_OPTYPE = "optype";

    /*状态 1.成功 2.失败 3.部分成功 4.运行中*/
    public static final String RICC_STATE = "state";

    /**日志摘要*/
    public static final String RICC_MESSAGE = "message";
    public static final String RICC_MESSAGE_TAG = "message_tag";

    /**详细信息*/
    public static final String RICC_DEVMESSAGE = "devmessage";
    public static final String RICC_DEVMESSAGE_TAG = "devmessage_tag";

    /*任务ID*/
    public static final String RICC_TASKID = "taskid";
    
    /*成功数*/
    public static final String RICC_SUCCESSCOUNT = "successcount";
    
    /*失败数*/
    public static final String RICC_FAILEDCOUNT = "failedcount";
    

    /*任务类型*/
    public static final int RICC_OPTYPE_SYNC = 0;
    public static final int RICC_OPTYPE_TRANPORT = 1;
    public static final int RICC_OPTYPE_PACKET = 2;
    public static final int RICC_OPTYPE_ADDTOPACKET = 3;

    /*任务状态*/
    public static final String RICC_STATE_FAIL = "2";
    /**
     * Codes are not declared in numeric order: "2" is failure, "1" success, "3" partial success
     * and "4" running.
     */
    public static final String RICC_STATE_SUCCESS = "1";
    public static final String RICC_STATE_PARTSUCCESS = "3";
    public static final String RICC_STATE_RUNNING = "4";
    
	/*
	 * 私有构造方法，防止外部被构造
	 */
	private LogConstant() {
		// Throwing, not just being private, also stops instances created through reflection.
		throw new IllegalStateException("Utility class");
	}

}
