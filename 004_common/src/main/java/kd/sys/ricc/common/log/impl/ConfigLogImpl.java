/*
 * Writes task logs to the ricc_log entity in two phases. preWriteLog creates and saves a record
 * when the task starts and keeps it in the log field. afterWriteLog later fills that same record
 * with counts, state and message text and saves it again. buildLog instead returns a new, unsaved
 * record with the final values in one step, and every record starts from buildCommonLog.
 */
package kd.sys.ricc.common.log.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;

/**
 * 日志实现类
 */
public class ConfigLogImpl extends ConfigLog {
    /**
     * Shared by preWriteLog and afterWriteLog; preWriteLog must run first on the same instance, or
     * afterWriteLog has no record to update.
     */
    private DynamicObject log;

    /**
     * 任务启动时预记录
     * @param number
     * @param name
     * @param opType
     * @param taskId
     */
    @Override
    public void preWriteLog(String number, String name, int opType, String taskId) {
        log = buildCommonLog(number, name, taskId);
        log.set("optype", opType);
        // The record is saved before the id is read, so the primary key value taken next belongs
        // to the stored record.
        log.set("state", "4");
        //保存日志
        writeLog("ricc_log", log);
        //设置日志内码
        setLogId(log.getPkValue());
    }

    /**
     * 1. 校验总数和成功数
     * 2. 设置日志对象
     * 3. 构建日志记录
     * @param number
     * @param name
     * @param total
     * @param successCount
     * @param opType
     * @param taskId
     * @param logRecord
     * @return
     */
    @Override
    public DynamicObject buildLog(String number, String name, int total, int successCount, int opType, String taskId, AbstractLogRecord logRecord) {
        // State is chosen from the counts. For example, total 10 with success 10 gives "1",
        // success 4 of 10 gives "3", and success 0, or a total of 0, gives "2".
        String state = "2";
        if (total > 0 && total == successCount ){
            state = "1";
        }else if(successCount > 0 && successCount < total){
            state = "3";
        }
        DynamicObject log = buildCommonLog(number, name, taskId);
        log.set("optype", opType);
        log.set("state", state);
        log.set("state", state);
        log.set("successcount", successCount);
        // The failed count is derived from the totals: total 10 and success 4 store 6.
        log.set("failedcount", total - successCount);
        setDetailLogMessage(logRecord, log);
        return log;
    }

    /**
     * 任务执行后记录
     * @param total
     * @param successCount
     * @param logRecord
     */
    @Override
    public void afterWriteLog(int total, int successCount, AbstractLogRecord logRecord) {
        String state = "2";
        if (total > 0 && total == successCount ){
            state = "1";
        }else if(successCount > 0 && successCount < total){
            state = "3";
        }
        log.set("state", state);
        log.set("successcount", successCount);
        log.set("failedcount", total - successCount);
        setDetailLogMessage(logRecord, log);
        writeLog("ricc_log", log);
    }

    /**
     * 构建日志记录
     * @param logRecord
     * @param log
     */
    private void setDetailLogMessage(AbstractLogRecord logRecord, DynamicObject log) {
        if (logRecord != null) {
            // getUseTime runs before getEndTime, so an unset end time is filled first and
            // opendtime matches the reported duration.
            log.set("usetime", logRecord.getUseTime());
            log.set("opendtime", logRecord.getEndTime());
            // Texts longer than 255 characters are cut to their first 200 plus "...", so a
            // 300-character message is stored as 203 characters. The full text always goes to the
            // matching _tag field.
            log.set("message", logRecord.getMessageStr().length()>255 ?logRecord.getMessageStr().substring(0,200)+"...": logRecord.getMessageStr());
            log.set("message_tag", logRecord.getMessageStr());
            log.set("devmessage", logRecord.getDevMessageStr().length()>255 ?logRecord.getDevMessageStr().substring(0,200)+"...": logRecord.getDevMessageStr());
            log.set("devmessage_tag", logRecord.getDevMessageStr());
        }
    }

    /**
     * 构建通用日志
     * @param number
     * @param name
     * @param taskId
     * @return
     */
    @Override
    public DynamicObject buildCommonLog(String number, String name, String taskId) {
        // Fills the fields shared by all log rows: number, name, current user, task id, and the
        // current time in milliseconds.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        log.set("billno", number);
        log.set("name", name);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("taskid", taskId);
        log.set("optime", System.currentTimeMillis());
        return log;
    }

}
