/*
 * Holds the outcome of one import or a batch (counts, a success flag that starts true, an error
 * flag and an accumulated message) and renders them as a localized report. setError(String) clears
 * success and sets the error flag, while append only adds text.
 */
package kd.sys.ricc.common.datapacket.impt;

import kd.bos.dataentity.resource.ResManager;

public class ExcelImportResult {

    private int total;
    private int failed;
    private boolean success = true;
    private boolean isError = false;
    private StringBuilder msg = new StringBuilder();
    private String fileName;

    public ExcelImportResult(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The wording is chosen in order: success first, then error, else partial, so a result made
     * unsuccessful without setError, as after failed rows, gets the partial wording. Succeeded is
     * total minus failed; total 15 and failed 2 report 13.
     */
    public String getReport(){
        String report;
        if(this.isSuccess()){
            report  = String.format(ResManager.loadKDString("【%1$s】：引入成功, 总数：%2$d, 成功：%3$d", "ExcelImportResult_9", "sys-ricc-common", new Object[0]), fileName, total, total - failed);
        }else if(this.isError()){
            report  = String.format(ResManager.loadKDString("【%1$s】：引入异常, 错误信息：%n%2$s", "ExcelImportResult_10", "sys-ricc-common", new Object[0]), fileName, msg.toString());
        }else{
            report  = String.format(ResManager.loadKDString("【%1$s】：引入部分成功, 总数：%2$d, 成功：%3$d, 失败：%4$d, 错误信息：%n%5$s", "ExcelImportResult_11", "sys-ricc-common", new Object[0]), fileName, total, total - failed, failed, msg.toString());
        }
        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns this so callers can chain append, as executeExcelImport does.
     */
    public ExcelImportResult setError(String msg) {
        this.setSuccess(false);
        this.setError(true);
        this.msg.append(msg);
        return this;
    }

    public ExcelImportResult append(String msg) {
        this.msg.append(msg);
        return this;
    }
}
