/*
 * Uploads Excel files to the attachment file service, either one stream or every entry of a zip,
 * then runs the platform import for each uploaded file and collects the outcome in
 * ExcelImportResult. For one file, executeExcelImport creates a bos_importlog record and opens the
 * target form page with the file URL and log id as custom parameters. It then starts the import
 * through the service app's importService, polls until the log is marked complete, closes the page
 * and reads the counts from the log data. batchExecuteExcelImport runs that path file by file with
 * one shared show parameter and sums the counts.
 */
package kd.sys.ricc.common.datapacket.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

public class ExcelImportHelper {

    private static final Log logger = LogFactory.getLog(ExcelImportHelper.class);

    /**
     * Keys of the per-file maps built by both upload methods and read back by
     * batchExecuteExcelImport.
     */
    private static final String FILE_NAME = "fileName";
    private static final String URL = "url";
    /**
     * Idle timeout in milliseconds (300000 = 5 minutes); wait2ImportEnd restarts it whenever the
     * reported progress rises.
     */
    private static final long DEFAULT_TIMEOUT_5MIN = 300000;

    /**
     * Uploads the stream under the app that owns formId and returns a two-entry map of the given
     * name and the stored path. The stream is closed here whether or not the upload succeeds, so
     * callers cannot reuse it; a failed close is only logged, while upload errors propagate.
     */
    public static Map<String, String> parseXlsxFile(InputStream in, String formId, String fileName){
        Map<String, String> fileInfo = new HashMap<>(2);
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[] {formId});
            String path = CommonUtil.upload2FileService(fileName, formId, appId, fileService, in);
            fileInfo.put(FILE_NAME, fileName);
            fileInfo.put(URL, path);
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("ExcelImportHelper.parseXlsxFile[" + fileName + "]关流失败", e);
                }
            }
        }
        return fileInfo;
    }

    /**
     * Reads zip entries in order, decoding entry names as GBK, and uploads each one as a separate
     * file, so the list holds one fileName/url map per entry in archive order. Each entry is
     * copied fully into memory before upload. A failure inside the loop is rethrown as
     * RiccBizException with its cause, and I/O failures around the archive get a second message.
     */
    public static List<Map<String, String>> parseXlsxZipFile(InputStream in, String formId){
        List<Map<String, String>> fileInfos = new ArrayList<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
             String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId", new Object[] {formId});
             FileService fileService = FileServiceFactory.getAttachmentFileService();
             ZipEntry zipEntry;
             ByteArrayOutputStream buffer = null;
             try {
                 while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                     String entryName = zipEntry.getName();
                     buffer = new ByteArrayOutputStream();
                     // ZipInputStream yields only the current entry's bytes until getNextEntry
                     // advances, so the buffer holds one file.
                     CommonUtil.inputStreamToOutputStream(zipInputStream, buffer);
                     String path = CommonUtil.upload2FileService(entryName, formId, appId, fileService ,new ByteArrayInputStream(buffer.toByteArray()));
                     Map<String, String> fileInfo = new HashMap<>(2);
                     fileInfo.put(FILE_NAME, entryName);
                     fileInfo.put(URL, path);
                     fileInfos.add(fileInfo);
                 }
             } catch (Exception e) {
                 throw new RiccBizException(
                     ResManager.loadKDString("压缩文件内容处理出现异常: %n", "ExcelImportHelper_25", "sys-ricc-common",
                         new Object[0]), e);
             } finally {
                 // Runs on success and failure alike; the caller's stream is closed here as well
                 // as by the surrounding try-with-resources.
                 zipInputStream.closeEntry();
                 if (null != buffer) {
                     buffer.close();
                 }
                 in.close();
             }
        } catch (IOException e) {
             throw new RiccBizException(
                 ResManager.loadKDString("压缩文件处理出现异常: %n",
                     "ExcelImportHelper_26", "sys-ricc-common",new Object[0]), e);
        }
        return fileInfos;
    }

    /**
     * Imports one already uploaded file. The show parameter must carry BillFormId, ServiceAppId
     * and ListName; Url and logId are written into it, so a parameter reused across files holds
     * the latest file's values. Failures to open the page, to start the import, while waiting or
     * in reading the log come back in the returned result.
     */
    public static ExcelImportResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter){
        ExcelImportResult result = new ExcelImportResult(fileName);
        String formId = (String)showParameter.getCustomParam("BillFormId");
        String serviceAppId = (String)showParameter.getCustomParam("ServiceAppId");
        String entityDisplayName = (String)showParameter.getCustomParam("ListName");
        Object logId = createImportlog(entityDisplayName);
        showParameter.setCustomParam("Url", CommonUtil.checkUrl(fileUrl));
        showParameter.setCustomParam("logId", logId);

        String pageId = openFormView(formId, showParameter);
        // A null view ends the call here, before the import is started, with a message pointing to
        // page permissions.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        if (view == null) {
            return result.setError(ResManager.loadKDString("引入失败，可能是用户没有对应页面的权限，请尝试更换登录用户",
                "ExcelImportHelper_27",
                "sys-ricc-common", new Object[0]));
        }
        try {
            DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport",
                new Object[] {pageId, logId.toString()});
        } catch (Exception e) {
            return result.setError(ResManager.loadKDString("引入出现未知异常。", "ExcelImportHelper_28", "sys-ricc-common",
                new Object[0]))
                .append(CommonUtil.getExceptionDetailInfo(e));
        }
        // Marks the result failed on timeout or repeated interruption and closes the page in every
        // case; counts are read from the log only when waiting ended normally.
        wait2ImportEnd(logId, formId, pageId, result);
        if (!result.isSuccess()) {
            return result;
        }
        parseExcelImportResult(logId, result);
        return result;
    }

    /**
     * Polls isComplete until the log reports finished. The timeout counts from the last rise in
     * page-cached progress, not from the start: with progress stuck at 40 from t=0 the loop gives
     * up after 300000 ms, but a rise to 41 at t=200 s restarts the count. A RiccBizException from
     * the loop becomes a result error carrying the log id.
     */
    private static void wait2ImportEnd(Object logId, String formId, String pageId, ExcelImportResult result) {
        logger.info(logId + " start waiting " + System.currentTimeMillis());
        int sleepSecond = 500;
        long start = System.currentTimeMillis();
        // A byte is enough: the loop throws once the count passes 3, so it never exceeds 5.
        byte interruptedCount = 0;
        int progress = 0;
        int lastProgress;
        try {
            while (!isComplete(logId)){
                lastProgress = getLatestProgress(pageId);
                if (lastProgress > progress){
                    progress = lastProgress;
                    start = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - start > DEFAULT_TIMEOUT_5MIN){
                    throw new RiccBizException(ResManager.loadKDString("%n引入已超时，请稍后去单据的列表界面“查看引入结果”",
                        "ExcelImportHelper_29", "sys-ricc-common", new Object[0]));
                }
                try {
                    // Default frequency is 500ms
                    Thread.sleep(sleepSecond);
                } catch (InterruptedException e) {
                    // Give up once the sleep has been interrupted more than four times
                    if (interruptedCount++ > 3) {
                        logger.info(logId + " InterruptedException " + CommonUtil.getExceptionDetailInfo(e));
                        throw new RiccBizException(ResManager.loadKDString("%n 任务执行已被多次中断。",
                            "ExcelImportHelper_30", "sys-ricc-common",
                            new Object[0]), e);
                    }
                }
                // The next interval comes from ScheduleUtil, given the current interval and 5000,
                // starting from the 500 ms set above.
                sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
            }
        } catch (RiccBizException e) {
                result.setError(ResManager.loadKDString("等待引入任务结束时发生异常，",
                    "ExcelImportHelper_31",
                    "sys-ricc-common", new Object[0]))
                .append(e.getMessage())
                .append(ResManager.loadKDString("引入日志id：", "ExcelImportHelper_32", "sys-ricc-common", new Object[0]))
                .append(logId.toString());
        } finally {
            closeFormView(formId, pageId);
        }
        logger.info(logId + " end waiting " + System.currentTimeMillis());
    }

    /**
     * Returns the progress field of the page cache's Cached_Import_Logger JSON, or 0 when the
     * cache, entry or field is missing or blank or not an integer; a value such as " 45 " is
     * trimmed to 45.
     */
    private static Integer getLatestProgress(String pageId) {
        Integer lastProgress = 0;
        IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
        if (cache != null) {
            String importLog = cache.get("Cached_Import_Logger");
            if (StringUtils.isNotBlank(importLog)) {
                JSONObject map = JSON.parseObject(importLog);
                Object obj = map.get("progress");
                if (obj != null && !"".equals(obj)) {
                    try {
                        lastProgress =Integer.parseInt(String.valueOf(obj).trim());
                    } catch (NumberFormatException e) {
                        logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int："+obj);
                    }
                }
            }
        }
        return lastProgress;
    }

    /**
     * Walks every value of the log data's info object as an ImportLogger. The success flag only
     * ever turns false, when an entry has failures or a total of 0 or less, while total and failed
     * are overwritten, so entries 10/0 then 8/3 leave total 8, failed 3, unsuccessful. An empty
     * info object leaves the result unchanged; a missing log or empty data yields an error naming
     * the log id.
     */
    private static void parseExcelImportResult(Object importLogId, ExcelImportResult result){
        DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "id, importstatus, data, total, failed", new QFilter("id", "=", importLogId).toArray());
        if(log != null){
            String data = log.getString("data");
            if(!StringUtils.isEmpty(data)){
                JSONObject info = JSON.parseObject(data).getJSONObject("info");
                boolean success = true;
                for (Object value : info.values()) {
                    ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(), ImportLogger.class);
                    // 只要有一个存在失败或total = 0的情况，则不走已成功逻辑
                    if(importLogger.getFailed() > 0){
                        success = false;
                    }else if(importLogger.getTotal() <= 0){
                        success = false;
                    }
                    result.setTotal(importLogger.getTotal());
                    result.setFailed(importLogger.getFailed());
                    result.setSuccess(success);
                    result.append(importLogger.toString());
                }
            }else{
                result.setError(ResManager.loadKDString("%n引入日志中数据为空，无法解析，请到单据列表界面查看引入结果进行确认，引入日志id：", "ExcelImportHelper_33", "sys-ricc-common",new Object[0])).append(importLogId.toString());
            }
        }else{
            result.setError(ResManager.loadKDString("%n引入日志未成功查询到，请到单据列表界面查看引入结果进行确认，引入日志id：", "ExcelImportHelper_34", "sys-ricc-common",new Object[0])).append(importLogId.toString());
        }
    }

    /**
     * Imports every listed file with one show parameter built from formId and pageType and
     * adjusted by pageEnterParam. One file returns its own result directly; with several, each
     * report is appended with its 1-based batch number and elapsed time, and counts are summed.
     * Files with 10 total/2 failed and 5/0 give total 15, failed 2; as the summary never sets the
     * error flag, its report uses the partial-success wording.
     */
    public static ExcelImportResult batchExecuteExcelImport(List<Map<String, String>> fileInfos, String formId, String pageEnterParam, String pageType) {
        ExcelImportResult sumResult = new ExcelImportResult(
            ResManager.loadKDString("批量引入结果", "ExcelImportHelper_35", "sys-ricc-common",new Object[0]));
        if (fileInfos == null || fileInfos.isEmpty()) {
            return sumResult.setError(ResManager.loadKDString("引入的内容为空", "ExcelImportHelper_36", "sys-ricc-common",new Object[0]));
        }

        FormShowParameter showParameter =
            ImportParamAdapter.createFormShowParameter4Import(formId, pageType);
        // 处理特殊页面自定义参数
        ImportParamAdapter.specialFormParameters(pageEnterParam, showParameter);

        if (fileInfos.size() == 1) {
            return executeExcelImport(fileInfos.get(0).get(URL), fileInfos.get(0).get(FILE_NAME), showParameter);
        }

        ExcelImportResult subResult;
        boolean hasFailed = false;
        for (int i = 1; i <= fileInfos.size(); i++) {
            Map<String, String> fileInfo = fileInfos.get(i - 1);
            long start = System.currentTimeMillis();
            subResult = executeExcelImport(fileInfo.get(URL), fileInfo.get(FILE_NAME), showParameter);
            sumResult.append(String.format(ResManager.loadKDString("\n第%1$d批    引入耗时%2$s \n%3$s", "ExcelImportHelper_39", "sys-ricc-common", new Object[0]),
                i, TimeCostUtil.getUsedTime(start, System.currentTimeMillis()), subResult.getReport()));
            if (!subResult.isSuccess()) {
                sumResult.setSuccess(false);
            }
            sumResult.setTotal(sumResult.getTotal() + subResult.getTotal());
            sumResult.setFailed(sumResult.getFailed() + subResult.getFailed());
        }
        return sumResult;
    }

    /**
     * Saves a new bos_importlog record with importstatus 0, billstatus C, the current time and a
     * number from the code rule service, and returns its primary key; wait2ImportEnd polls this
     * record until importstatus is 1.
     */
    public static Object createImportlog(String name){
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);
        dyn.set("billstatus", "C");
        dyn.set("importstatus", "0");
        dyn.set("createtime", TimeServiceHelper.now());
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_importlog", dyn, null);
        dyn.set("billno", billno);
        dyn = (DynamicObject) SaveServiceHelper.save(objType, new Object[]{dyn})[0];
        return dyn.getPkValue();
    }

    private static boolean isComplete(Object logId){
        return QueryServiceHelper.exists("bos_importlog", new QFilter("id", "=", logId).and("importstatus", "=", "1").toArray());
    }

    /**
     * Prepares the page configuration from the parameter, then dispatches a loadData action to its
     * page id, which executeExcelImport then uses to fetch the view.
     */
    private static String openFormView(String formId, FormShowParameter parameter){
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
            new Object[] {parameter.getPageId(), "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
        return parameter.getPageId();
    }

    /**
     * Closes the page by dispatching a click on the tblclose item of the toolbarap toolbar.
     */
    private static void closeFormView(String formId, String pageId) {
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
            new Object[] {pageId,
                "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]"});
    }
}
