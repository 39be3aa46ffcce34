/*
 * Log record backed by two StringBuffer objects: message holds user-facing text and devMessage
 * holds developer detail. Every append variant writes to message. Only the exception and
 * two-string variants also write to devMessage, prefixed with the same errorMsg. Each append
 * returns this, so calls can be chained.
 */
package kd.sys.ricc.common.log;

import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 日志记录
 */
public class LogRecordBuffer extends AbstractLogRecord {

    private static final long serialVersionUID = -6712451834532935337L;

    private StringBuffer message = new StringBuffer();

    private StringBuffer devMessage = new StringBuffer();

    public LogRecordBuffer(){
    }

    @Override
    public LogRecordBuffer append(String errorMsg){
        message.append(errorMsg);
        return this;
    }

    @Override
    public LogRecordBuffer insert(int pos, String str) {
        // Inserts into the user message only; pos must lie between 0 and length(), otherwise
        // StringBuffer throws.
        message.insert(pos, str);
        return this;
    }


    @Override
    public LogRecordBuffer append(Object obj) {
        message.append(String.valueOf(obj));
        return this;
    }

    @Override
    public AbstractLogRecord appendDev(String devErrorMsg) {
        devMessage.append(devErrorMsg);
        return this;
    }

    /**
     * Replaces the buffer outright, so earlier text is dropped and later appends go into the
     * caller's buffer.
     */
    public void setMessage(StringBuffer message) {
        this.message = message;
    }

    /**
     * Appends to the existing text rather than replacing it, unlike the StringBuffer overload.
     */
    public void setMessage(String message) {
        this.message.append(message);
    }

    public void setDevMessage(StringBuffer devMessage) {
        this.devMessage = devMessage;
    }

    public void setDevMessage(String devMessage) {
        this.devMessage.append(devMessage);
    }

    public StringBuffer getMessage() {
        return this.message;
    }

    public StringBuffer getDevMessage() {
        return this.devMessage;
    }

    public String getMessageStr(){
        return this.message.toString();
    }

    public String getDevMessageStr(){
        return this.devMessage.toString();
    }

    @Override
    public LogRecordBuffer append(String errorMsg, Throwable exception) {
        message.append(errorMsg);
        // With a null exception, only errorMsg reaches the user message. Otherwise the exception
        // message is added when it is not null, and the developer message gets errorMsg followed
        // by the detail text from CommonUtil.
        if(exception != null) {
            if(exception.getMessage() != null) {
                message.append(exception.getMessage());
            }
            devMessage.append(errorMsg).append(CommonUtil.getExceptionDetailInfo(exception));
        }
        return this;
    }

    @Override
    public LogRecordBuffer append(String errorMsg, String devErrorMsg) {
        this.message.append(errorMsg);
        // Developer text is written only when devErrorMsg is non-empty, so the user message can
        // grow while devMessage stays unchanged.
        if(StringUtils.isNotEmpty(devErrorMsg)) {
            this.devMessage.append(errorMsg).append(devErrorMsg);
        }
        return this;
    }

    public int length(){
        return message.length();
    }

}
