/*
 * Log record that behaves like the StringBuffer-based record but is backed by StringBuilder.
 * message holds user-facing text and devMessage holds developer detail, and each append returns
 * this for chaining. It also has an extra overload that appends a StringBuilder's current contents
 * to the user message.
 */
package kd.sys.ricc.common.log;

import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 日志记录
 * 
 */
public class LogRecordBuilder extends AbstractLogRecord {

    private static final long serialVersionUID = -5528233108127311614L;

    private StringBuilder message = new StringBuilder();

    private StringBuilder devMessage = new StringBuilder();

    public LogRecordBuilder(){
    }

    @Override
    public LogRecordBuilder append(String errorMsg){
        message.append(errorMsg);
        return this;
    }

    @Override
    public LogRecordBuilder insert(int pos, String str) {
        // pos must be between 0 and length(), otherwise StringBuilder throws
        // StringIndexOutOfBoundsException.
        message.insert(pos, str);
        return this;
    }


    @Override
    public LogRecordBuilder append(Object obj) {
        message.append(String.valueOf(obj));
        return this;
    }

    public LogRecordBuilder append(StringBuilder obj) {
        message.append(obj);
        return this;
    }

    @Override
    public AbstractLogRecord appendDev(String devErrorMsg) {
        devMessage.append(devErrorMsg);
        return this;
    }

    public StringBuilder getMessage() {
        return this.message;
    }

    public StringBuilder getDevMessage() {
        return this.devMessage;
    }

    public String getMessageStr(){
        return this.message.toString();
    }

    public String getDevMessageStr(){
        return this.devMessage.toString();
    }

    /**
     * Swaps in the given builder, so text appended earlier is discarded and later appends land in
     * the caller's builder.
     */
    public void setMessage(StringBuilder message) {
        this.message = message;
    }

    /**
     * Appends to the current message instead of replacing it, despite the setter name.
     */
    public void setMessage(String message) {
        this.message.append(message);
    }

    public void setDevMessage(StringBuilder devMessage) {
        this.devMessage = devMessage;
    }

    public void setDevMessage(String devMessage) {
        this.devMessage.append(devMessage);
    }

    @Override
    public LogRecordBuilder append(String errorMsg, Throwable exception) {
        message.append(errorMsg);
        // A null exception leaves devMessage untouched and adds only errorMsg to the user text. A
        // non-null one adds its message when present, plus errorMsg and the detailed exception
        // text to devMessage.
        if(exception != null) {
            if(exception.getMessage() != null) {
                message.append(exception.getMessage());
            }
            devMessage.append(errorMsg).append(CommonUtil.getExceptionDetailInfo(exception));
        }
        return this;
    }

    @Override
    public LogRecordBuilder append(String errorMsg, String devErrorMsg) {
        this.message.append(errorMsg);
        // Developer text is added only for a non-empty devErrorMsg, and it repeats errorMsg as a
        // prefix.
        if(StringUtils.isNotEmpty(devErrorMsg)) {
            this.devMessage.append(errorMsg).append(devErrorMsg);
        }
        return this;
    }

    public int length(){
        return message.length();
    }
}
