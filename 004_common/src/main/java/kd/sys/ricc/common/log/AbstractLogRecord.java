/*
 * Base for log records that collect a user message and a developer message and time the work they
 * describe. Subclasses supply the text storage and the append and insert operations. This class
 * keeps the start and end times and formats the elapsed time.
 */
package kd.sys.ricc.common.log;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.sys.ricc.common.util.TimeCostUtil;

/**
 * 日志记录
 * 
 */
public abstract class AbstractLogRecord implements Serializable {

    /**
     * The start time is taken when the record is constructed, so the measured time runs from
     * creation.
     */
    private long startTime = System.currentTimeMillis();

    private long endTime;

    public void setEndTime(long endTime){
        this.endTime = endTime;
    }

    public long getStartTime(){
        return this.startTime;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public String getUseTime() {
        // An end time of zero or less counts as unset. The first call fills it with the current
        // time, so later calls report the same duration.
        if (this.endTime <= 0) {
            this.endTime = System.currentTimeMillis();
        }
        return TimeCostUtil.getUsedTime(this.startTime, this.endTime);
    }

    public abstract String getMessageStr();
    public abstract String getDevMessageStr();

    public abstract AbstractLogRecord append(String errorMsg);

    public abstract AbstractLogRecord append(String message, String devMessage);

    public abstract AbstractLogRecord append(Object obj);

    public abstract AbstractLogRecord append(String errorMsg, Throwable exception);

    public abstract AbstractLogRecord appendDev(String devErrorMsg);

    public abstract AbstractLogRecord insert(int pos, String str);

    @Override
    public String toString() {
        return SerializationUtils.toJsonString(this);
    }

}
