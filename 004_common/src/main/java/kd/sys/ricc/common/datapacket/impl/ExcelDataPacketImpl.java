/*
 * Moves form data out of and into a data packet through the platform's Excel import and export.
 * exportPacket checks the optional import template and builds export parameters. It then passes
 * them to excuteTaskByJob, which dispatches a scheduled task, blocks until it ends while
 * forwarding its progress into the shared AddPacketProgress, and returns the export log record.
 * The file named by that log is downloaded under the local packet path, and for a partial export
 * getSeletedInfo lists the chosen rows. importPacket checks import permission, turns the uploaded
 * file or zip into a list of file entries and runs them through one batch import.
 */
package kd.sys.ricc.common.datapacket.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.impt.ExcelExportHelper;
import kd.sys.ricc.common.datapacket.impt.ExcelImportHelper;
import kd.sys.ricc.common.datapacket.impt.ExcelImportResult;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.schedule.TaskHandler;
import kd.sys.ricc.common.schedule.TaskIf;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @description: excel数据引入引出实现类
 */
public class ExcelDataPacketImpl implements SubDataPacket{

    private final static Log logger = LogFactory.getLog(ExcelDataPacketImpl.class);

    private final static String XLSX = ".xlsx";

    private final static String ZIP = ".zip";

    private String getNewSheetName() {
        return ResManager.loadKDString("引出数据","ExcelDataPacketImpl_14","sys-ricc-common", new Object[0]);
    }

    /**
     * Read once, when the class is first loaded, from the split.file.rowsize property of the
     * tenant in the request context current at that moment, defaulting to 1000000. exportPacket
     * treats a download with at least this many rows as a zip.
     */
    public final static int maxFileRowSize = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "split.file.rowsize", 1000000); // 文件引出，导出文件超过多少行，按压缩包处理

    @Override
    public SdpOutputParams exportPacket(SdpInputParams inParams) {
        //excel数据导出
        SdpOutputParams result = new SdpOutputParams();
        ListSelectedRowCollection listSelectedRows = inParams.getSelectRows();
        AddPacketProgress addPacketProgress = inParams.getAddPacketProgress();
        String entityname = (String) inParams.getParam().get("entityname");
        String entitynumber = (String) inParams.getParam().get("entitynumber");
        String pageId = (String) inParams.getParam().get("pageId");
        String importTemplateId = (String) inParams.getParam().get("importtemplateid");
        // Stays 0 when no template id is given, and prepareExportParams then receives 0.
        Long longImportTemplateId = 0l;
        if(!StringUtils.isEmpty(importTemplateId)){

            // A non-numeric id makes parseLong throw NumberFormatException out of this method. An
            // id with no matching bos_importtemplate record returns a failure before any task is
            // dispatched.
            longImportTemplateId = Long.parseLong(importTemplateId);
            // 导入导出模板已删除的校验
            boolean importTemplateExists = QueryServiceHelper.exists("bos_importtemplate", longImportTemplateId);
            if(!importTemplateExists){
                return result.setSuccess(false).append(ResManager.loadKDString("引入引出模板已被删除或尚未配置，请进入基础配置中心重新配置模板",
                        "ExcelDataPacketImpl_28", "sys-ricc-common", new Object[0]));
            }
        }
        Map<String,Object> exportParams = ExcelExportHelper.prepareExportParams(entityname,entitynumber,pageId,longImportTemplateId);

        // 没有勾选时，全量导出单据
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        DynamicObject exportLogObj = null;
        // An empty selection picks the export-all task and any selection picks the standard export
        // task. The flag is reused after the download to decide whether selected-row info is
        // recorded.
        boolean isExportAll = listSelectedRows.isEmpty();
        if(isExportAll){
            exportLogObj = excuteTaskByJob(CommonConstant.RICC_EXPORTALL_DATATASK,addPacketProgress,exportParams,pageId,parentView);
        }else{
            exportLogObj = excuteTaskByJob(CommonConstant.BOS_EXPORT_DATATASK,addPacketProgress,exportParams,pageId,parentView);
        }
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,ResManager.loadKDString("数据引出已完成，Excel数据处理中...",
                "ExcelDataPacketImpl_15", "sys-ricc-common", new Object[0]));
        if (exportLogObj != null) {
            // 下载服务器文件到本地文件夹
            String downloadurl = exportLogObj.getString("downloadurl");
            int total = exportLogObj.getInt("total");
            String logs = exportLogObj.getString("logs");
            logger.info(String.format("标准引入引出获得到的下载链接：%s, 总数：%s, 日志：%s", downloadurl, total, logs));
            // No download link means the task produced no file. A zero total is reported as
            // nothing to export; otherwise the log text from the export record is appended as the
            // error.
            if(StringUtils.isEmpty(downloadurl)){
                if(total==0){
                    return result.setSuccess(false).append(ResManager.loadKDString("暂无数据可以引出。", "ExcelDataPacketImpl_27", "sys-ricc-common", new Object[0]));
                }
                return result.setSuccess(false).append(ResManager.loadKDString("数据引出发生异常: ", "ExcelDataPacketImpl_16", "sys-ricc-common", new Object[0])).append(logs).append("\n");
            }
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            downloadurl = CommonUtil.checkUrl(downloadurl);
            // The substring starts at the last slash, so the name keeps it: a link ending in /abc
            // gives "/abc", which is then joined after the local path and separator.
            String fileName = downloadurl.substring(downloadurl.lastIndexOf('/'));
            // Only a name without a dot gets an extension, chosen by row count. With the default
            // limit, 1200000 rows gives "/abc.zip" and 500 rows gives "/abc.xlsx".
            if(!fileName.contains(".")){
                if(total>=maxFileRowSize){
                    fileName = fileName + ZIP;
                }else {
                    fileName = fileName + XLSX;
                }
            }
            String outpath = inParams.getLocalPath() + File.separator + fileName;
            try{
                // try-with-resources closes the stream before the path is recorded. Any download
                // or file error returns a failure carrying the exception instead of a path.
                try (OutputStream out = new FileOutputStream(outpath)) {
                    fileService.download(downloadurl, out, "ricc-agent");
                }
            }catch (Exception e) {
                return result.setSuccess(false).append(ResManager.loadKDString("excel下载到本地出错。", "ExcelDataPacketImpl_17", "sys-ricc-common", new Object[0]),e);
            }
            result.setExportFilePath(outpath);
            // the export task's custom data replaced the counts, so the exported count is reported
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, total, total);

            //处理勾选数据
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger,ResManager.loadKDString("Excel数据处理完成，写入勾选数据中...",
                    "ExcelDataPacketImpl_19", "sys-ricc-common", new Object[0]));

            //导出勾选的数据meta信息
            if (!isExportAll){
                StringBuilder stringBuilder = getSeletedInfo(listSelectedRows, entityname);
                result.setSelectedInfo(stringBuilder.toString());
            }
            return result.setSuccess(true);
        }
        // Reached when excuteTaskByJob returned no export log record.
        return result.setSuccess(false).append(ResManager.loadKDString("数据引出发生异常，未获取到引出的结果",
                "ExcelDataPacketImpl_18", "sys-ricc-common", new Object[0])).append("\n");
    }

    /**
     * Builds a listing with one 1-based line per selected row, fields separated by two tabs:
     * number and name, or only the primary key when both are empty. The header is inserted at
     * position 0 after the loop because its form depends on whether any row lacked both. For
     * example, rows (A01, Alpha) and (no number, no name, key 42) give lines "1 A01 Alpha" and "2
     * 42", and the single header then uses the id form for every line.
     */
    private StringBuilder getSeletedInfo(ListSelectedRowCollection listSelectedRows, String entityname) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean emptyName = false;
        //这里组装的是通过勾选引入的数据，将数据的名称和编码存入，方便在引入项目中，查看并校验本地引出项目的数据和远程引入的数据是否一致
        for (int i = 0; i < listSelectedRows.size(); i++) {
            if (StringUtils.isEmpty(listSelectedRows.get(i).getNumber()) && StringUtils.isEmpty(listSelectedRows.get(i).getName())) {
                stringBuilder.append(String.format("%s\t\t%s\t\t%n", i + 1, listSelectedRows.get(i).getPrimaryKeyValue()));
                emptyName = true;
            } else {
                stringBuilder.append(String.format("%s\t\t%s\t\t%s%n", i + 1, listSelectedRows.get(i).getNumber(), listSelectedRows.get(i).getName()));
            }
        }

        // 在首行，增加一份标题出来
        stringBuilder.insert(0, emptyName ? String.format(ResManager.loadKDString("序号\t\t%1$sid%n", "ExcelDataPacketImpl_25", "sys-ricc-common", new Object[0]), entityname) :
                String.format(ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称%n", "ExcelDataPacketImpl_26", "sys-ricc-common", new Object[0]), entityname, entityname));
        return stringBuilder;
    }

    /**
     * Dispatches the named export task through the scheduler and blocks in wait2End until it
     * finishes. It then reads the logid the task left in its custom data and loads that
     * bos_exportlog record; exportPacket treats a null result as a failure.
     */
    private DynamicObject excuteTaskByJob(String taskName,AddPacketProgress addPacketProgress,Map<String,Object> params,String pageId,IFormView parentView){
        logger.info("调度方式调用平台引入引出开始：");
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包-引出操作","ExcelDataPacketImpl_22","sys-ricc-common", new Object[0]),
                taskName,
                CommonConstant.BOS_EXPORT_TASK_CLICK,
                parentView,
                params);
        // 使工作区和引入引出的关系确定下来
        jobFormInfo.setParentPageId(pageId);
        // 提交任务到调度
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        logger.info("调度方式调用平台引入引出，调度id：" + taskId);
        // 等待结束并返回任务执行结果
        new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // 任务进度更新，同步到引入引出进度中。这里无法避免不能有100%的进度，故而使用99%作为最大进度
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,taskInfo.getProgress() >= 10 ? (taskInfo.getProgress() - 1) : taskInfo.getProgress(), taskInfo.getDesc(), ScheduleUtil.getTaskCustData(taskInfo));
            }
        }).wait2End();

        // 从缓存中获取导出日志
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
        Object logId = data.get("logid");
        logger.info("调度方式调用平台引入引出，调度日志id：" + logId);
        return BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
    }

    /**
     * 导入excel数据到目标
     * @param sdpInputParams
     * @return
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams result = new SdpOutputParams();
        Map<String, Object> paramMap = sdpInputParams.getParam();
        String fileUrl = (String)paramMap.get("fileUrl");
        String fileName = (String)paramMap.get("fileName");
        String appId = (String)paramMap.get("appId");
        String formId = (String)paramMap.get("billFormId");
        String pageType = (String)paramMap.get("pageType");

        // guideInfo must be in the map; a null value makes the getString call below throw
        // NullPointerException.
        DynamicObject dynamicObject = (DynamicObject)paramMap.get("guideInfo");
        //引入的页面id
        String pageEnterParam = dynamicObject.getString("pageenterparam");

        // Permission is checked before any file is read, so a user without import rights gets the
        // failure message and nothing is imported.
        boolean hasImportPerm = PermissionUtil.hasImportPerm(formId);
        if(!hasImportPerm){
            return result.setSuccess(false).append(ResManager.loadKDString("引入失败，可能是用户没有对应页面的引入权限，请尝试更换登录用户或分配【引入数据】的权限之后再试试",
                    "ExcelDataPacketImpl_23", "sys-ricc-common", new Object[0]));
        }
        int total = 0;
        int failed = 0;
        List<Map<String, String>> fileInfos = new ArrayList<>();
        // A zip is opened from the attachment file service and expanded by parseXlsxZipFile into a
        // list of file entries. If reading fails, the error is appended to the result and the
        // batch import below runs with the still-empty list.
        if(fileName.endsWith(ZIP)){
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // 读取压缩包内的xlsx文件信息
            try(InputStream inputStream = fileService.getInputStream(fileUrl);){
                fileInfos = ExcelImportHelper.parseXlsxZipFile(new BufferedInputStream(inputStream),formId);
            }catch (Exception e) {
                logger.error(e);
                result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName),e);
            }
        }else{
            // A single xlsx becomes one entry holding its name and url.
            Map<String, String> fileInfo = new HashMap<String, String>(2);
            fileInfo.put("fileName",fileName);
            fileInfo.put("url",fileUrl);
            fileInfos.add(fileInfo);
        }
        // 批量执行引入
        ExcelImportResult excelImportResult = ExcelImportHelper.batchExecuteExcelImport(fileInfos,formId,pageEnterParam,pageType);
        if(excelImportResult.isSuccess()){
            result.setSuccess(true);
        }else{
            result.setSuccess(false);
            // For one file, the report is split on the full-width bracket and colon and only the
            // second piece is kept, so "【a.xlsx】：3 rows failed" yields "3 rows failed". With
            // several files the whole report is appended.
            if(fileInfos.size()==1){
                String report = excelImportResult.getReport();
                String[] splits = report.split("】：");
                result.append(splits[1]);
            }else{
                result.append(excelImportResult.getReport());
            }
        }
        return result;
    }
}
