/*
 * Runs one base-data sync to another environment as a serialized scheduled task. realExecute
 * creates a sync log, starts a platform export of the entity and blocks until it ends, then reads
 * the export log to find the exported file. It then calls the target environment's sync API, first
 * by temp URL when the host matches, otherwise with the file content hex-encoded, and writes
 * counts and the outcome back to the log. Progress goes through one lazily created ProgressBack:
 * the export fills 0–33 and the sync starts at 66. parseExportResult sets downloadUrl, fileName,
 * total and exportLogId, and the later steps read them, so the call order matters.
 */
package kd.sys.ricc.common.schedule;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.url.UrlService;
import kd.sys.ricc.common.datapacket.impt.ExcelExportHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

public class BdSyncTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(BdSyncTask.class);
    private static final String EVNURL = "evnurl";
    private static final String APPSECURET = "appsecuret";
    private static final String ACCOUNT_ID = "accountId";
    private static final String TARGETDATACENTERUSER = "targetdatacenteruser";

    /**
     * Created on the first getProgress call and then shared by every progress and custom-data
     * report of this run.
     */
    private ProgressBack progress;

    /**
     * Stays 0 until parseExportResult finds a usable export. createLog runs before the export, so
     * the log first gets 0 here, and saveResultLog writes the real id later.
     */
    private long exportLogId;
    private long logId;
    /**
     * Row count taken from the export log. saveResult uses it as both total and failed when the
     * API returned no data.
     */
    private int total;

    /**
     * An empty value means no usable export file was found. Both parseExportResult and realExecute
     * use that emptiness as the failure signal.
     */
    private String downloadUrl;

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getExportLogId() {
        return exportLogId;
    }

    public void setExportLogId(long exportLogId) {
        this.exportLogId = exportLogId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> parameter) {
        // This first call creates the progress instance, which the export callback in
        // excuteExportTask later reads directly from the field.
        this.getProgress().feedbackProgress(0, ResManager.loadKDString("正在同步...", "BdSyncTask_11", "sys-ricc-common"));
        String tarUrl = (String)parameter.get(EVNURL);
        String tarUser = (String)parameter.get("phone");
        String tarAccount = (String)parameter.get("number");
        String tarEnvName = (String)parameter.get("name");
        // 父页面标识
        String pageId = (String)parameter.get("parentPageId");
        String entityNumber = (String)parameter.get("entityNumber");
        String entityName = (String)parameter.get("entityName");
        String appSecuret = (String)parameter.get(APPSECURET);
        String pageType = (String)parameter.get("pageType");
        String pageEnterParam = (String)parameter.get("pageEnterParam");

        // Joins the target URL and the environment name, for example "host1" and "dev" give
        // "host1(dev)".
        String tarEnvMsg = getTarEnvMsg(tarUrl, tarEnvName);
        // The log is created before any check, so each early return below has a record for
        // saveResult to update by logId.
        createLog(tarEnvMsg, tarUser, entityName);

        String importTemplateId = (String)parameter.get("importtemplateid");
        // Zero means no import/export template is configured. A configured id that no longer
        // exists stops the task with that message in the log.
        Long longImportTemplateId = 0L; // 未配置模板时传0
        if (!StringUtils.isEmpty(importTemplateId)) {
            // A non-numeric template id throws NumberFormatException here and ends the task
            // without a result being saved.
            longImportTemplateId = Long.parseLong(importTemplateId);
            boolean importTemplateExists = QueryServiceHelper.exists("bos_importtemplate", longImportTemplateId);
            if (!importTemplateExists) {
                saveResult(false, ResManager.loadKDString("引入引出模板已被删除或尚未配置，请进入基础配置中心重新配置模板",
                    "BdSyncTask_20", "sys-ricc-common"), null);
                this.getProgress().complete();
                return;
            }
        }

        Map<String, Object> params = ExcelExportHelper.prepareExportParams(entityName, entityNumber, pageId,
            longImportTemplateId);

        // Blocks until the dispatched export task ends, so parseExportResult below reads a
        // finished task.
        String taskId = excuteExportTask(pageId, params);

        // Besides returning an error text, this call fills downloadUrl, fileName, total and
        // exportLogId on success, and prepareData depends on them.
        String errorMsg = parseExportResult(taskId);
        if (!StringUtils.isEmpty(errorMsg)) {
            this.saveResult(false, errorMsg, null);
            this.getProgress().complete();
            return;
        }
        if (!StringUtils.isEmpty(this.getDownloadUrl())) { // 数据同步
            // 对方环境信息
            Map<String, Object> loginParam = prepareLoginParam(tarUrl, tarUser, tarAccount, appSecuret);
            // 待同步数据
            Map<String, Object> data = prepareData(pageType, tarUrl, entityNumber, pageEnterParam);
            this.getProgress().feedbackProgress(66, ResManager.loadKDString("正在同步...", "BdSyncTask_11", "sys-ricc-common"));

            boolean isTheSameHost = isTheSameHost(tarUrl);
            ApiResult apiResult = bdSync(loginParam, data, isTheSameHost);

            // "success" saves the API counts with no message, and "fail" saves the counts with the
            // message. Any other code, such as "error" from bdSync's exception handling, saves
            // only the message and counts every exported row as failed.
            String errorCode = apiResult.getErrorCode();
            if ("success".equals(errorCode)) {
                saveResult(true, null, (Map<String, Object>)apiResult.getData());
            } else if ("fail".equals(errorCode)) {
                saveResult(false, apiResult.getMessage(), (Map<String, Object>)apiResult.getData());
            } else {
                saveResult(false, apiResult.getMessage(), null);
            }
        } else {
            saveResult(false, ResManager.loadKDString("数据同步失败，未能获取到引出的数据", "BdSyncTask_12",
                "sys-ricc-common"), null);
        }
        this.getProgress().complete();
    }

    /**
     * The second argument is placed in parentheses after the URL; realExecute passes the
     * environment name here.
     */
    public String getTarEnvMsg(String tarUrl, String tarAccount) {
        return tarUrl + "(" + tarAccount + ")";
    }

    /**
     * The user from the "phone" parameter goes under targetdatacenteruser, and the account from
     * "number" goes under accountId.
     */
    public Map<String, Object> prepareLoginParam(String tarUrl, String tarUser, String tarAccount,
        String appSecuret) {
        Map<String, Object> loginParam = new HashMap<>(5);
        loginParam.put(EVNURL, tarUrl);
        loginParam.put(APPSECURET, appSecuret);
        loginParam.put(TARGETDATACENTERUSER, tarUser);
        loginParam.put(ACCOUNT_ID, tarAccount);
        return loginParam;
    }

    /**
     * Reads downloadUrl and fileName, so it must run after parseExportResult has set them.
     */
    public Map<String, Object> prepareData(String pageType, String tarUrl, String entityNumber,
        String pageEnterParam) {
        Map<String, Object> data = new HashMap<>();
        data.put("tempUrl", this.getDownloadUrl());
        data.put("formId", entityNumber);
        data.put("fileName", this.getFileName());
        data.put("pageType", pageType);
        data.put("pageEnterParam", pageEnterParam);
        return data;
    }

    /**
     * On the same host, the target first imports straight from the temp URL. Any result code other
     * than "success" falls back to sending the file. A RiccBizException from either path becomes a
     * failed result with code "error".
     */
    public ApiResult bdSync(Map<String, Object> loginParam, Map<String, Object> data, boolean isTheSameHost) {
        ApiResult apiResult;
        try {
            if (isTheSameHost) {
                // 同数据中心直接访问临时xls文件获取数据并进行导入
                data.put("methodName", "importWithTempUrl");
                String response = ApiUtil.bdSync(data, loginParam);
                ApiResult apiResult1 = JSON.parseObject(response, ApiResult.class);
                if ("success".equals(apiResult1.getErrorCode())) {
                    return apiResult1;
                }
                logger.info("RICC_bdSync直接访问tempUrl失败，尝试传输文件");
            }
            // bdSyncByFile overwrites methodName in the same data map, so it does not matter that
            // the temp-URL attempt set it first.
            apiResult = bdSyncByFile(loginParam, data);
        } catch (RiccBizException e) {
            apiResult =
                ApiResult.fail(String.format(ResManager.loadKDString("接口调用发生异常：%s",
                    "BdSyncTask_13", "sys-ricc-common"),
                    CommonUtil.getExceptionDetailInfo(e)), "error");
        }
        return apiResult;
    }

    /**
     * Reads the whole exported file from the attachment file service into memory, starting with a
     * 4 MB buffer that grows as needed. It sends the bytes hex-encoded with methodName
     * importWithFile. Any exception, including a read failure, becomes a failed result with code
     * "error".
     */
    private ApiResult bdSyncByFile(Map<String, Object> loginParam, Map<String, Object> data) {
        ApiResult apiResult;
        String response = null;
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try {
            try (InputStream inputStream = fileService.getInputStream(this.getDownloadUrl());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(4 * 1024 * 1024);) {
                CommonUtil.inputStreamToOutputStream(inputStream, buffer);
                byte[] dataBytes = buffer.toByteArray();
                data.put("data", Hex.encode(dataBytes));

                // 跨数据中心需将excel文件的数据提出
                data.put("methodName", "importWithFile");
                response = ApiUtil.bdSync(data, loginParam);
                apiResult = JSON.parseObject(response, ApiResult.class);
            }
        } catch (Exception e) {
            apiResult = ApiResult.fail(String.format(ResManager.loadKDString("excel文件同步失败：%s",
                "BdSyncTask_14", "sys-ricc-common"),
                CommonUtil.getExceptionDetailInfo(e)), "error");
        }
        return apiResult;
    }

    /**
     * 解析数据引出结果，记录引出文件的下载路径
     * 
     * @param taskId
     * @return 错误信息，成功时返回null
     */
    private String parseExportResult(String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            logger.info("BdSyncTask.parseExportResult: taskId is null");
            return ResManager.loadKDString("引出任务为空，无法解析引出结果，请重新执行任务试试",
                "BdSyncTask_15", "sys-ricc-common");
        }
        // The export task's custom data must hold "logid", the id of the platform export log that
        // records the outcome.
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskId);
        if (taskData != null && !taskData.isEmpty()) {
            Object logId = taskData.get("logid");
            DynamicObject exportLog = BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog",
                new QFilter[] {new QFilter("id", "=", logId)});
            logger.info(String.format("BdSyncTask.parseExportResult: logId:%s", logId));
            if (exportLog != null) {
                // Only exportstatus "1" with a non-empty download URL whose file still exists in
                // the file service counts as a usable export. Every other case leaves downloadUrl
                // empty.
                if ("1".equals(exportLog.get("exportstatus"))) {
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    String tempUrl = exportLog.getString("downloadurl");
                    if (!StringUtils.isEmpty(tempUrl)) {
                        if (fileService.exists(CommonUtil.checkUrl(tempUrl))) {
                            this.setExportLogId((long)logId);
                            this.setDownloadUrl(CommonUtil.checkUrl(tempUrl));
                            this.setTotal((int)exportLog.get("total"));
                            // The file name is the text after the last '/'. For example
                            // ".../abc/data" becomes "data.xlsx", while ".../abc/report.xls" keeps
                            // its name because it already contains a dot.
                            String fileName = this.getDownloadUrl().substring(this.getDownloadUrl().lastIndexOf('/') + 1);
                            if (!fileName.contains(".")) {
                                // 文件无后缀名时补全为xlsx
                                fileName = fileName + ".xlsx";
                            }
                            this.setFileName(fileName);
                        }
                    }
                }
                // Reached when the status is not "1", the URL is empty or the file is gone. The
                // export log's own "logs" text becomes the error.
                if (StringUtils.isEmpty(this.getDownloadUrl())) {
                    String msg = exportLog.getString("logs");
                    return String.format(ResManager.loadKDString("数据引出时发生异常：%s",
                        "BdSyncTask_17", "sys-ricc-common"), msg);
                }
            } else {
                return String.format(ResManager.loadKDString("数据引出时发生异常,根据引出日志id[%s]查询不到日志内容",
                    "BdSyncTask_18", "sys-ricc-common"), logId);
            }
        } else {
            logger.info("BdSyncTask.parseExportResult: taskData is null. taskId: " + taskId);
            return ResManager.loadKDString("引出任务数据为空，无法解析引出结果，请重新执行任务试试",
                "BdSyncTask_16", "sys-ricc-common");

        }
        // Returns null only when the export log was found and downloadUrl was set.
        return null;
    }

    /**
     * Builds a job for the platform export task in the page given by pageId, which is looked up
     * without plugins, then dispatches it. wait2End blocks this thread until it ends. Export
     * progress is scaled into the first third of the bar with integer division, for example 50
     * gives 16 and 100 gives 33. The callback uses the progress field directly, so it relies on
     * getProgress having been called already.
     */
    public String excuteExportTask(String pageId, Map<String, Object> params) {
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(
            ResManager.loadKDString("引出操作", "BdSyncTask_19", "sys-ricc-common"), "kd.bos.mvc.export.ExportDataTask",
            "kd.bos.form.plugin.expt.ExportTaskClick", parentView, params);
        jobFormInfo.setParentPageId(pageId);

        // 调用调度服务引出
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        logger.info("调度方式调用平台引入引出，调度id：" + taskId);
        new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                progress.feedbackProgress(taskInfo.getProgress() * 33 / 100, taskInfo.getDesc(),
                    ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();
        return taskId;
    }

    /**
     * 获取进度条回填实例
     * 
     * @return 进度回填实例
     */
    public ProgressBack getProgress() {
        if (this.progress == null) {
            // Uses the taskId inherited from AbstractTask, so progress is reported against this
            // running task.
            this.progress = new ProgressBack(taskId);
        }
        return progress;
    }

    public static boolean isTheSameHost(String url) {
        try {
            URI tarUri = URI.create(url.toLowerCase().trim());
            String currentUrl = UrlService.getDomainContextUrl().replace("localhost", "127.0.0.1");
            return URI.create(currentUrl).equals(tarUri);
        } catch (IllegalArgumentException e) {
            return false;
        }

    }

    /**
     * Saves a new sync log with result "3" before any work is done. Its id comes from DB.genLongId
     * and its bill number from the code rule service. The id is kept in logId so saveResultLog can
     * reload and update the same record.
     */
    public void createLog(String tarEnvMsg, String tarUser, String entityName) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_bdsync_log");
        long id = DB.genLongId("t_ricc_bdsync_log");
        log.set("id", id);
        log.set("createtime", System.currentTimeMillis());
        log.set("creator_id", RequestContext.get().getCurrUserId());
        log.set("tarenv", tarEnvMsg);
        log.set("taruser", tarUser);
        log.set("bizobject", entityName);
        log.set("taskid", this.taskId);
        // 设置日志单据编号
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("ricc_bdsync_log", log, null);
        log.set("billno", billno);
        log.set("exportlogid", this.getExportLogId());
        log.set("result", "3");
        SaveServiceHelper.save(new DynamicObject[] {log});
        this.setLogId(id);
    }

    /**
     * 保存结果，失败时将日志标识回填到进度数据中
     */
    public void saveResult(boolean success, String msg, Map<String, Object> data) {
        // API data must carry integer "total" and "failed". Without data, the export total is used
        // for both, so every row counts as failed.
        if (data != null) {
            int total = (int)data.get("total");
            int failed = (int)data.get("failed");
            this.saveResultLog(total, failed, msg);
        } else {
            this.saveResultLog(this.getTotal(), this.getTotal(), msg);
        }
        // Only a failure passes the log id to the progress custom data. BdSyncTaskClick.complete
        // looks for this "logId" key to open the log, and shows the success message when it is
        // missing.
        if (!success) {
            Map<String, Object> failLog = new HashMap<>(2);
            failLog.put("logId", this.getLogId());
            this.getProgress().feedbackCustData(failLog);
        }
    }

    /**
     * Reloads the log created by createLog and measures the time used from its createtime to now.
     * The result is 0 when every row succeeded, 2 when none did and 1 otherwise. For example,
     * total 10 with 3 failed gives result 1.
     */
    public void saveResultLog(int total, int failed, String msg) {
        DynamicObject log =
            BusinessDataServiceHelper.loadSingle(Long.valueOf(this.getLogId()), "ricc_bdsync_log");
        long startTime = log.getDate("createtime").getTime();
        long completeTime = System.currentTimeMillis();
        String useTime = TimeCostUtil.getUsedTime(startTime, completeTime);
        int success = total - failed;
        int result = 1;
        // This is checked before the all-succeeded case, so total 0 with 0 failed gives 2, not 0.
        if (0 == success) {
            result = 2;
        } else if (total == success) {
            result = 0;
        }
        // 更新引入结果、总条数数据
        log.set("total", total);
        log.set("completetime", completeTime);
        log.set("usetime", useTime);
        log.set("result", result);
        log.set("success", total - failed);
        log.set("failed", failed);
        log.set("log_tag", msg);
        log.set("exportlogid", this.getExportLogId());
        // Subclasses can change the log here just before it is saved; the default does nothing.
        this.beforeSaveResultLog(log);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /**
     * 保存数据交换日志之前的操作
     * 
     * @param log
     */
    public void beforeSaveResultLog(DynamicObject log) {

    }
}
