package kd.sys.ricc.common.log;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日志抽象类
 */
public abstract class ConfigLog {
    private final static Log logger = LogFactory.getLog(ConfigLog.class);
    /**
     * 日志id
     */
    private Object logId;

    public Object getLogId() {
        return this.logId;
    }

    public void setLogId(Object logId) {
        this.logId = logId;
    }

    /**
     * 构建系统统一日志格式
     * @param number
     * @param name
     * @param taskId
     * @return
     */
    public abstract DynamicObject buildCommonLog(String number, String name, String taskId);

    /**
     * 构建日志对象
     * @param number
     * @param name
     * @param total
     * @param successCount
     * @param opType
     * @param taskId
     * @param logRecord
     * @return
     */
    public abstract DynamicObject buildLog(String number, String name, int total, int successCount, int opType, String taskId, AbstractLogRecord logRecord);

    /**
     * 写入操作前的日志记录
     * @param number
     * @param name
     * @param opType
     * @param taskId
     */
    public abstract void preWriteLog(String number, String name, int opType, String taskId);

    /**
     * 写入操作结束的日志记录
     * @param total
     * @param successCount
     * @param logRecord
     */
    public abstract void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord);

    /**
     * 保存日志对象
     * @param entityNumber
     * @param target
     */
    public void writeLog(String entityNumber, DynamicObject target) {
        try {
            // Saves exactly one object per call; a failed save is only logged, not thrown, so
            // callers keep running without a stored log row.
            OperationResult operationResult = SaveServiceHelper.saveOperate(entityNumber, new DynamicObject[]{target}, OperateOption.create());
            if (!operationResult.isSuccess()){
                //写入日志时候失败，记录下日志
                logger.error("创建对象失败，"+operationResult.getAllErrorOrValidateInfo().toString());
            }
        } catch (Exception e) {
            // Any exception from the save path is rethrown wrapped as a data-source error, unlike
            // a result that merely reports failure.
            throw new KDException(e, BosErrorCode.dataSource, e.getMessage());
        }
    }
}
