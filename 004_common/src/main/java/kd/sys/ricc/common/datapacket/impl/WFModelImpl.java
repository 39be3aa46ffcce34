/*
 * Exports workflow process designs into a zip of process files and imports such a zip by deploying
 * each entry through the workflow repository service. On export, the selected rows are used; when
 * none are selected, all rows for the guide are loaded instead. Each row's deploy model is fetched
 * by primary key and written through a shared helper, progress is reported, and ids whose fetch
 * failed are collected. On import, the attachment zip is streamed and each entry is validated and
 * then deployed in turn. Both directions report failures through the returned SdpOutputParams.
 */
package kd.sys.ricc.common.datapacket.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.FileUtils;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;

public class WFModelImpl implements SubDataPacket {
    private static final Log logger = LogFactory.getLog(WFModelImpl.class);
    /**
     * Bound to the deploy-model binder so process file text can be deserialized into a
     * DeployModel; one instance serves every entry of an import.
     */
    private DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
    /**
     * Field holding the process number in wf_model, used both for lookups and as the
     * duplicate-detection key.
     */
    private static final String KEY = "key";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A null input cannot be processed, so a failure message is returned before any file is
        // created.
        if (sdpInputParams == null) {
            sdpOutputParams.append(ResManager.loadKDString("流程设计 导出失败，参数错误，请联系管理员！","WFModelImpl_24", "sys-ricc-common", new Object[0]));
            return sdpOutputParams;
        }
        Map<String, Object> param = sdpInputParams.getParam();
        String entityName = (String)param.get("entityname");
        String entityNumber = (String)param.get("entitynumber");
        ListSelectedRowCollection rows = sdpInputParams.getSelectRows();
        boolean isExportAll = false;
        // An empty selection means export everything: rows are filled from the guide number and
        // the per-row listing in selectedInfo is skipped.
        if (rows.isEmpty()) {
            String guideNumber = (String)param.get("guidenumber");
            CommonQuery.getAllSelectDatas(rows, guideNumber);
            isExportAll = true;
        }
        int size = rows.size();
        // The millisecond timestamp keeps zip names distinct when the same entity is exported more
        // than once.
        String zipFilename = entityName + System.currentTimeMillis() + ".zip";
        String fullPath = sdpInputParams.getLocalPath() + File.separator + zipFilename;
        File zipFile = new File(FileUtils.checkFileUrl(fullPath));
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        List<Long> errorDataIds = new ArrayList<>();
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))){
            // Counter starting at 1, raised in both branches; with three rows, progress is
            // reported with 2, 3 and 4 against a size of 3.
            int i = 1;
            for (ListSelectedRow row : rows) {
                if (isExportAll) {
                    ++i;
                } else {
                    selectedInfo.append(String.format(CommonConstant.SELECTED_FORMAT, i++, row.getNumber(), row.getName()));
                }
                // The primary key is cast to Long, so rows must carry a long id.
                long id = (Long)row.getPrimaryKeyValue();
                DeployFile deployFile = null;
                try {
                    deployFile = getRepositoryService().getDeployModel(id);
                } catch (Exception e1) {
                    errorDataIds.add(id);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s", "WFModelImpl_25", "sys-ricc-common", new Object[0]), entityName, id, CommonUtil.getExceptionDetailInfo(e1));
                    sdpOutputParams.getDevError().append(errorMsg);
                    logger.error(errorMsg);
                }
                // Once any id has failed, later models are no longer written to the zip, but the
                // loop still records further failures and progress.
                if (errorDataIds.isEmpty() && deployFile != null) {
                    SubDataPacketCommon.exportWfToZipFile(out, deployFile);
                }
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i);
            }
        } catch (Exception e) {
            logger.error(CommonUtil.getExceptionDetailInfo(e));
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(), entityName), e);
        }
        // Any failed id marks the result as unsuccessful; the ids are mapped back to their process
        // numbers so both can be shown in the message.
        if (!errorDataIds.isEmpty()) {
            sdpOutputParams.setSuccess(false);
            List<String> errModelNumbers = new ArrayList<>();
            DynamicObjectCollection errModels = QueryServiceHelper.query("wf_model", KEY, new QFilter("id", "in", errorDataIds).toArray());
            errModels.forEach(errModel -> errModelNumbers.add(errModel.getString(KEY)));
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s可能存在脏数据导致导出失败, 请联系管理员查看monitor日志进行排查，异常数据id：%2$s, 对应流程设计编码：%3$s", "WFModelImpl_26", "sys-ricc-common", new Object[0]), entityName, errorDataIds.toString(), errModelNumbers.toString()));
        }
        sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        // The file path is exposed only on success, so a caller gets no zip after any error.
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setExportFilePath(zipFile.getAbsolutePath());
        }
        return sdpOutputParams;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String)param.get("fileUrl");
        String zipFileName = (String)param.get("fileName");
        DynamicObject guide = (DynamicObject)param.get("guideInfo");
        String entityName = guide.getString("name");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Maps each process number to a description of the entry that first declared it, so a
        // second entry with the same number in this zip can be rejected.
        Map<String, String> procFileMap = new HashMap<>();
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName("GBK"))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                String fileName = zipEntry.getName();
                // Any non-.process entry aborts the whole import, but entries already handled
                // earlier in the loop have already been deployed.
                if (!fileName.endsWith(".process")) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s中含有不合法的文件：%2$s", "WFModelImpl_19", "sys-ricc-common", new Object[0]), zipFileName, fileName));
                }
                String content = SubDataPacketCommon.getZipFileContent(zipIn);
                checkAndDeployModel(zipFileName, procFileMap, fileName, content);
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            return sdpOutputParams;
        }
        sdpOutputParams.isSuccess();
        return sdpOutputParams;
    }

    /**
     * The repository service is looked up from the workflow service factory on every call rather
     * than cached.
     */
    private RepositoryService getRepositoryService() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    /**
     * Validates one process entry and deploys it. The checks, in order, are: non-empty content,
     * successful parsing, a process number unique within the zip, an existing target bill, no
     * other bill owning the number, and a consistent process type. The first failed check throws
     * KDBizException, which stops the whole import.
     */
    private void checkAndDeployModel(String zipFileName, Map<String, String> procFileMap, String fileName, String content) {
        if (StringUtils.isEmpty(content)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s: %2$s 文件内容为空！", "WFModelImpl_20", "sys-ricc-common", new Object[0]), zipFileName, fileName));
        } else {
            this.serializer.setColloctionIgnorePKValue(true);
            DeployModel deployModel = (DeployModel)this.serializer.deserializeFromString(content, null);
            if (deployModel == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的process文件！", "WFModelImpl_4", "sys-ricc-common", new Object[0]), fileName));
            } else {
                List<DynamicObject> models = deployModel.getModels();
                // Only the first model of the deploy model supplies the number, bill, type and
                // logged id.
                DynamicObject model = models.get(0);
                String processNumber = model.getString(KEY);
                String entrabill = model.getString("entrabill");
                // The number is recorded before the later checks run, so an entry that then fails
                // still counts as seen.
                String procFile = procFileMap.get(processNumber);
                if (procFile != null) {
                    String tip = String.format(ResManager.loadKDString("%1$s 与  %2$s中的%3$s文件中的流程重复！", "WFModelImpl_21", "sys-ricc-common", new Object[0]), procFile, zipFileName, fileName);
                    throw new KDBizException(tip);
                } else {
                    procFileMap.put(processNumber, String.format(ResManager.loadKDString("%1$s中的%2$s文件", "WFModelImpl_22", "sys-ricc-common", new Object[0]), zipFileName, fileName));
                    // The bill named by entrabill must exist as form metadata before its process
                    // can be deployed.
                    if (!QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("number", "=", entrabill)})) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据 %s 不存在，不能导入！", "WFModelImpl_7", "sys-ricc-common", new Object[0]), entrabill));
                    } else {
                        // The same process number already bound to a different bill is rejected,
                        // so an import cannot move a process onto another bill.
                        QFilter[] filters = new QFilter[]{new QFilter(KEY, "=", processNumber), new QFilter("entrabill", "!=", entrabill)};
                        if (QueryServiceHelper.exists("wf_model", filters)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。", "WFModelImpl_8", "sys-ricc-common", new Object[0]), processNumber));
                        } else {
                            // Type consistency against any existing process with this number is
                            // checked by the workflow utility.
                            ImportExportProcessUtil.checkProcessTypeConsistent(processNumber, model.getString("type"), false);
                            QFilter[] qFilters = new QFilter[]{new QFilter(KEY, "=", processNumber)};
                            // Existing number means overwrite: for example, when wf_model already
                            // has this key, isCover is true and deployment replaces it; for a new
                            // key it is false and a fresh process is created.
                            boolean isCover = QueryServiceHelper.exists("wf_model", qFilters);
                            boolean isCoverSummaryCfg = true;
                            this.getRepositoryService().deployModel(deployModel, isCover, isCoverSummaryCfg);
                            // An audit log entry records the deployed model's id and process
                            // number.
                            WfUtils.addLog("wf_model", ResManager.loadKDString("导入流程", "WFModelImpl_9", "sys-ricc-common", new Object[0]), String.format(ResManager.loadKDString("流程ID: %1$s 编码: %2$s", "WFModelImpl_27", "sys-ricc-common", new Object[0]), String.valueOf(models.get(0).getPkValue()), processNumber));
                        }
                    }
                }
            }
        }
    }


}
