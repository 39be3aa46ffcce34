/*
 * Carries the result of a data-packet import or export task: the export file path, a status code,
 * the request parameters, selection JSON and a LogRecordBuilder that collects error text. Callers
 * add messages through setError or the chaining append overloads. isSuccess derives the status
 * from whether any error text has been logged, so reading it can change the status.
 */
package kd.sys.ricc.common.datapacket.model;

import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.common.log.LogRecordBuilder;

/**
 * Description【代码说明】: 导入导出Task任务数据的输出参数
 * <pre>
 * </pre>
 * 
 */

public class SdpOutputParams {

    private String exportFilePath = "";// 导出文件路径
    /**
     * Starts as failed; setSuccess(true) changes it to 0, and isSuccess() sets it from the error
     * log.
     */
    private int status = 1;// 任务执行结果状态：0-成功 1-失败
    /**
     * Created with the object, so append and setError work at once; the error getters read its
     * user and developer messages.
     */
    private LogRecordBuilder error = new LogRecordBuilder(); // 任务执行错误
    /**
     * setParam replaces this map with the caller's instance instead of copying its entries.
     */
    private Map<String,Object> param = new HashMap<>();// 导入请求参数
    private String selectedInfo;//json示例["front":{},"itemGroup":[{...}]]
    
    public String getExportFilePath() {
        return exportFilePath;
    }
    
    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public StringBuilder getDevError() {
        return error.getDevMessage();
    }
    public String getDevErrorStr() {
        return error.getDevMessageStr();
    }
    public StringBuilder getError() {
        return error.getMessage();
    }

    public LogRecordBuilder getLogRecordBuilder() {
        return error;
    }
    
    public String getErrorStr() {
        return error.getMessageStr();
    }
    
    /**
     * Appends to the collected errors rather than replacing them, despite the setter name.
     */
    public void setError(StringBuilder error) {
        this.error.append(error);
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    /**
     * Each append overload hands the message to the builder and returns this, so calls can chain,
     * as in out.append("a").append("b", ex).
     */
    public SdpOutputParams append(String errorMsg) {
        this.error.append(errorMsg);
        return this;
    }

    public SdpOutputParams append(Object errorMsg) {
        this.error.append(errorMsg);
        return this;
    }

    public SdpOutputParams append(String errorMsg, Throwable exception) {
        this.error.append(errorMsg, exception);
        return this;
    }

    public SdpOutputParams append(String errorMsg, String devErrorMsg) {
        this.error.append(errorMsg, devErrorMsg);
        return this;
    }

    /**
     * 是否执行成功，依据error是否为空
     * @return
     */
    public boolean isSuccess() {
        // Has a side effect: the status follows the error log, so an empty log overrides an
        // earlier setSuccess(false) and a logged error overrides an earlier success.
        status = this.error.length() <= 0 ? 0 : 1;
        return this.status == 0;
    }

    public SdpOutputParams setSuccess(boolean success) {
        this.status = success ? 0 : 1;
        return this;
    }

    /**
     * Stamps the builder with the current time in milliseconds as the task end time.
     */
    public void setEndTime() {
        this.error.setEndTime(System.currentTimeMillis());
    }
    
}
