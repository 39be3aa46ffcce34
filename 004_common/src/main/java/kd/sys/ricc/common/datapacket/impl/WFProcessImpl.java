/*
 * Packs workflow process definitions into a zip of scheme files and reads such a zip back into the
 * workflow repository. On export, each selected row's id (or every row found for the guide number
 * when nothing is selected) is turned into a deploy file by the repository service and written to
 * the zip; ids that fail are collected and reported by process key. On import, every zip entry is
 * validated and turned into an ImportSchemeParameter by importSchemeFile.
 * checkMobileBillSummaryCfg then checks the mobile bill summary settings carried in those schemes,
 * and only if it passes are the parameters handed to the repository service. The serializer field
 * is shared by both import steps.
 */
package kd.sys.ricc.common.datapacket.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.scheme.model.ProcessDiffResult;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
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

public class WFProcessImpl implements SubDataPacket {

    private static final Log logger = LogFactory.getLog(WFProcessImpl.class);
    /**
     * Bound to the ExportScheme binder and reused for every scheme read during import.
     * importSchemeFile sets its ignore-primary-key flag, and that setting stays in place for the
     * later deserialization in checkMobileBillSummaryCfg.
     */
    private DcxmlSerializer serializer = new DcxmlSerializer(ExportScheme.getDCBinder());
    /**
     * Column holding the process number, used in process definition queries and when reading
     * parsed definitions.
     */
    private static final String KEY = "key";

    /**
     * The result is marked failed when any id cannot be exported. In that case no export file path
     * is set, so the caller gets the messages but no file.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
		SdpOutputParams sdpOutputParams = new SdpOutputParams();
		if (sdpInputParams == null) {
			sdpOutputParams.append(ResManager.loadKDString("流程管理 导出失败，参数错误，请联系管理员！", "WFProcessImpl_18",
					"sys-ricc-common", new Object[0]));
			return sdpOutputParams;
		}

		Map<String, Object> param = sdpInputParams.getParam();
		String entityName = (String) param.get("entityname");
		// 判断是否需要导出全部数据
		ListSelectedRowCollection rows = sdpInputParams.getSelectRows();
		// When nothing is selected, the rows are filled from the guide number and the per-row log
		// lines are skipped, keeping only the title.
		boolean isExportAll = false;
		if (rows.isEmpty()) {
			String guideNumber = (String) param.get("guidenumber");
			CommonQuery.getAllSelectDatas(rows, guideNumber);
			isExportAll = true;
		}

		int size = rows.size();
		// Running 1-based position. After handling the k-th row it holds k+1, and that value is
		// what goes to the progress feedback. For example, with 3 rows the calls report 2, 3 and 4
		// against a size of 3.
		int i = 1;
		// For example, entity name "wf" at millis 1000 gives "wf1000.zip", so repeated exports of
		// one entity get distinct names.
		String zipFilename = entityName + System.currentTimeMillis() + ".zip";
		String fullPath = WfUtils.checkPath(sdpInputParams.getLocalPath() + File.separator + zipFilename);
		File zipFile = new File(fullPath);

		// 记录导出数据日志
		StringBuilder selectedInfo = new StringBuilder();
		selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));

		// 命令进度
		AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();

		List<Long> errorDataIds = new ArrayList<>();
		// Failure to create or write the zip lands in the outer catch and is reported with the
		// export file error tip.
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));) {
			for (ListSelectedRow row : rows) {
				if (isExportAll) {
					i++;
				} else {
					selectedInfo.append(String.format(CommonConstant.SELECTED_FORMAT, i++, row.getNumber(), row.getName()));
				}
				// The primary key must be a Long. Any other type throws ClassCastException, which
				// the outer catch handles and which ends the loop.
				long id = (Long) row.getPrimaryKeyValue();
				DeployFile deployFile = null;
				// A failing id is recorded and the loop moves on, so one bad definition does not
				// stop the remaining rows from being counted.
				try {
					deployFile = getRepositoryService().getExportScheme(id);
				} catch (Exception e) {
					// 记录异常ID
					errorDataIds.add(id);
					String errorMsg = String
							.format(ResManager.loadKDString("%1$s%2$s导出时发生异常：%3$s", "WFProcessImpl_19",
									"sys-ricc-common", new Object[0]), entityName, id, CommonUtil.getExceptionDetailInfo(e));
					sdpOutputParams.getDevError().append(errorMsg);
					logger.error(errorMsg);
				}
				// Entries are written only while no id has failed. After the first failure, later
				// rows are still fetched and counted but not added, because the whole export is
				// then marked unsuccessful anyway. A null deploy file is also skipped.
				if (errorDataIds.isEmpty() && deployFile != null) {
					SubDataPacketCommon.exportWfToZipFile(out, deployFile);
				}
				// Progress is reported for every row, including failed ones, so the progress count
				// still reaches the total.
				ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, size, i);
			}
		} catch (Exception e) {
			logger.error(CommonUtil.getExceptionDetailInfo(e));
			sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(), entityName), e);
		}

		// The failed ids are looked up again to show users the process keys next to the raw ids.
		// Ids that no longer exist simply add no key.
		if (!errorDataIds.isEmpty()) {
			sdpOutputParams.setSuccess(false);
			List<String> errProcessNumbers = new ArrayList<>();
			DynamicObjectCollection errModels = QueryServiceHelper.query("wf_processdefinition", KEY,
					new QFilter("id", "in", errorDataIds).toArray());
			errModels.forEach(errModel -> {
				errProcessNumbers.add(errModel.getString(KEY));
			});
			sdpOutputParams.append(String.format(ResManager.loadKDString(
					"%1$s可能存在脏数据导致导出失败, 请联系管理员查看monitor日志进行排查，异常数据id：%2$s, 对应流程管理编码：%3$s",
					"WFProcessImpl_20", "sys-ricc-common", new Object[0]), entityName, errorDataIds.toString(),
					errProcessNumbers.toString()));
		}

		sdpOutputParams.setSelectedInfo(selectedInfo.toString());
		// The path of the zip is handed back only on success.
		if (sdpOutputParams.isSuccess()) {
			sdpOutputParams.setExportFilePath(zipFile.getAbsolutePath());
		}
		return sdpOutputParams;
	}
    
    /**
     * A single invalid entry in the zip aborts the whole import before any scheme is saved, and
     * only the file-processing error is reported. The repository import runs only after every
     * entry has parsed and the mobile summary check has passed.
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        DynamicObject guide = (DynamicObject)param.get("guideInfo");
        String entityName = guide.getString("name");
        List<ImportSchemeParameter> schemeParameters = new ArrayList<>();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
		try (
    		InputStream inputStream = fileService.getInputStream(fileUrl);
			ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName("GBK"));
		) {
            ZipEntry zipEntry = null;
            // closeEntry runs in finally so that the stream moves to the next entry even when the
            // entry is rejected. The exception still propagates and ends the loop.
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                String name = zipEntry.getName();
                try {
                    ImportSchemeParameter parameter = this.importSchemeFile(zipIn, name);
                    schemeParameters.add(parameter);
                } finally {
                    zipIn.closeEntry();
                }
            }
            if (schemeParameters.isEmpty()) {
                sdpOutputParams.append(ResManager.loadKDString("压缩中不包含有效的方案文件，请重新上传！", "WFProcessImpl_2", "sys-ricc-common", new Object[0]));
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("处理文件时发生错误：%s", "WFProcessImpl_15", "sys-ricc-common", new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
            return sdpOutputParams;
        }

        try {
            if (schemeParameters.isEmpty()) {
                sdpOutputParams.append(ResManager.loadKDString("没有需要新建或覆盖的流程！", "WFProcessImpl_4", "sys-ricc-common", new Object[0]));
            }
            //记录当前流程的编码、覆盖标识和新的流程xml内容
            Map<String, String> procNumberContent = new HashMap<String, String>(schemeParameters.size());
            for (ImportSchemeParameter schemeParameter : schemeParameters) {
                // The key packs the process number and its import type as "number,type", for
                // example "P001,X". If the same number appears with the same type twice, the later
                // scheme content replaces the earlier. The number must not contain a comma,
                // because checkMobileBillSummaryCfg splits on it.
                String procNumberImportType = String.format("%1$s,%2$s", schemeParameter.getNumber(), schemeParameter.getImportType().toString());
                procNumberContent.put(procNumberImportType, schemeParameter.getSchemeContent());
            }
            // Besides returning pass or fail, the check sets the cover-summary flag on matching
            // parameters, so it must run before importSchemes.
            boolean checkPass = checkMobileBillSummaryCfg(schemeParameters, procNumberContent, sdpOutputParams);
            if (checkPass) {
                getRepositoryService().importSchemes(schemeParameters);
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(), entityName), e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("导入流程管理文件时发生错误：%s", "WFProcessImpl_16", "sys-ricc-common", new Object[0]), e.getMessage()), e);
        }
        sdpOutputParams.isSuccess();
        return sdpOutputParams;
    }
    
    private RepositoryService getRepositoryService() {
        return ServiceFactory.getService(WorkflowService.class).getRepositoryService();
    }

    /**
     * Rejects any entry that is not a ".scheme" file, that is empty, or that fails to deserialize.
     * Otherwise it builds a CREATE parameter from the first process definition in the scheme, and
     * adds a node diff against the latest stored version when one exists.
     */
    private ImportSchemeParameter importSchemeFile(ZipInputStream zipIn, String filename) throws IOException {
        if (!filename.endsWith(".scheme")) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件中含有不合法的文件：%s","WFProcessImpl_6", "sys-ricc-common", new Object[0]), filename));
        } else {
            String content = SubDataPacketCommon.getZipFileContent(zipIn);
            ImportSchemeParameter parameter = new ImportSchemeParameter();
            parameter.setFilename(filename);
            if (WfUtils.isEmpty(content)) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("%s 文件内容为空！", "WFProcessImpl_7", "sys-ricc-common", new Object[0]), filename));
            } else {
                // Set on each call, before the first deserialization that depends on it.
                this.serializer.setColloctionIgnorePKValue(true);
                ExportScheme exportScheme = (ExportScheme)this.serializer.deserializeFromString(content, null);
                if (exportScheme == null) {
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("解析文件 %s 出错，请检查此文件是否是有效的scheme文件！", "WFProcessImpl_8",
                                    "sys-ricc-common", new Object[0]), filename));
                } else {
                    parameter.setSchemeContent(content);
                    List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
                    // Only the first process definition is read. An empty list throws
                    // IndexOutOfBoundsException, which aborts the import.
                    DynamicObject processDefinition = processDefinitions.get(0);
                    String entrabill = processDefinition.getString("entrabill");
                    String number = processDefinition.getString(KEY);
                    // Finds a stored process with the same key but a different entrabill. The same
                    // key with the same entrabill is allowed, because that counts as updating the
                    // same bill's process.
                    QFilter[] filters =
                            new QFilter[]{new QFilter(KEY, "=", number), new QFilter("entrabill", "!=", entrabill)};
                    boolean exists = QueryServiceHelper.exists("wf_processdefinition", filters);
                    if (exists) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                "已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。", "WFProcessImpl_9", "sys-ricc-common",
                                new Object[0]), number));
                    }
                    ImportExportProcessUtil.checkProcessTypeConsistent(number, processDefinition.getString("type"), true);
                    parameter.setName(processDefinition.getString("name"));
                    parameter.setNumber(processDefinition.getString(KEY));
                    parameter.setImportType(ImportType.getImportType("CREATE"));
                    RepositoryService service = getRepositoryService();
                    ProcessDefinitionEntity latestProcDef =
                            service.getLatestProcessDefinitionByKey((String)processDefinition.get(KEY));
                    // No latest definition means a new process, so the diff result stays unset.
                    // Otherwise the stored resource data is compared with the default scheme
                    // resource from the file, which may be null if none is found.
                    if (latestProcDef != null) {
                        ResourceEntity resource = service.getResourceById(latestProcDef.getResourceId());
                        ProcessDiffResult result =
                                DynamicSchemeUtil.diffProcessNodes(resource.getData(), getDefaultSchemeResource(exportScheme));
                        parameter.setDiffResult(result);
                    }
                    return parameter;
                }
            }
        }
    }

    /**
     * Only the first scheme flagged isdefault is used. Its jsonresourceid is matched against
     * resource ids, and that resource's data is returned, falling back to content when data is
     * empty. Long.equals matches only when the resource id is itself a Long.
     */
    private String getDefaultSchemeResource(ExportScheme exportScheme) {
        List<DynamicObject> schemes = exportScheme.getSchemes();
        List<DynamicObject> resources = exportScheme.getResources();
        for (DynamicObject scheme : schemes) {
            if (scheme.getBoolean("isdefault")) {
                Long resourceId = scheme.getLong("jsonresourceid");
                for (DynamicObject resource : resources) {
                    if (resourceId.equals(resource.get("id"))) {
                        String data = resource.getString("data");
                        return WfUtils.isNotEmpty(data) ? data : resource.getString("content");
                    }
                }
                // Stops after the first default scheme even when no resource matched, so a second
                // default scheme is never tried.
                break;
            }
        }
        return null;
    }

    /**
     * Any summary code that already exists under a different bill type blocks the whole import and
     * returns false with one combined message. Codes that exist under the same bill type only mark
     * their process for cover. A null or empty map passes.
     */
    private boolean checkMobileBillSummaryCfg(List<ImportSchemeParameter> schemeParameters, 
    		Map<String, String> procNumberContent, SdpOutputParams sdpOutputParams) {
        if (procNumberContent == null || procNumberContent.isEmpty()) {
            return true;
        }
        StringBuilder sameEntityMBSummaryNumbers = new StringBuilder();
        StringBuilder notSameEntityMBSummaryNumbers = new StringBuilder();
        for (Map.Entry<String, String> entry : procNumberContent.entrySet()) {
            // Recovers the number and import type packed in importPacket. For example, "P001,X"
            // splits into "P001" and "X".
            String procNumber = entry.getKey().split(",")[0];
            String importType = entry.getKey().split(",")[1];
            String schemeContent = entry.getValue();
            ExportScheme exportScheme = (ExportScheme)serializer.deserializeFromString(schemeContent, null);
            List<DynamicObject> mobileBillSummarys = exportScheme.getMobileBillSummaryCfg();
            if (mobileBillSummarys != null && !mobileBillSummarys.isEmpty()) {
                StringBuilder sameMBSummaryNumbers = new StringBuilder();
                StringBuilder notSameMBSummaryNumbers = new StringBuilder();
                getTargetMobileBillSummarys(mobileBillSummarys, importType, sameMBSummaryNumbers, notSameMBSummaryNumbers);
                // Each builder holds codes that each end in a "，" separator, and substring drops
                // the last one. For example, "S1，S2，" becomes "S1，S2".
                if (sameMBSummaryNumbers.length() > 1) {
                    String mBSummaryNumbers = sameMBSummaryNumbers.substring(0, sameMBSummaryNumbers.length() - 1);
                    sameEntityMBSummaryNumbers.append(
                            String.format(ResManager.loadKDString("流程【%1$s】中的移动单据摘要设置【%2$s】", "WFProcessImpl_17",
                                            "sys-ricc-common", new Object[0]), procNumber, mBSummaryNumbers));
                    sameEntityMBSummaryNumbers.append("，");
                    // Every parameter with this process number gets the flag, because numbers are
                    // matched rather than map keys.
                    for (ImportSchemeParameter schemeParameter : schemeParameters) {
                        if (procNumber.equals(schemeParameter.getNumber())) {
                            schemeParameter.setCoverSummaryCfg(Boolean.TRUE);
                        }
                    }
                }
                if (notSameMBSummaryNumbers.length() > 1) {
                    String summaryNumbers = notSameMBSummaryNumbers.substring(0, notSameMBSummaryNumbers.length() - 1);
                    notSameEntityMBSummaryNumbers.append(String
                            .format(ResManager.loadKDString("流程【%1$s】中的移动单据摘要设置【%2$s】", "WFProcessImpl_17",
                                    "sys-ricc-common", new Object[0]), procNumber, summaryNumbers));
                    notSameEntityMBSummaryNumbers.append("，");
                }
            }
        }
        // Checked only after all processes are scanned, so the message lists every conflicting
        // process at once.
        if (notSameEntityMBSummaryNumbers.length() > 1) {
            // 编码相同且实体相同，不阻塞，覆盖原移动单据摘要
            // 编码相同但实体不同，异常中断，请修改编码后再导入
            String errorNotification = String.format(ResManager.loadKDString(
                    "%s已经存在，但对应的单据实体不相同，不允许导入，请修改编码后再尝试导入。", "WFProcessImpl_11", "sys-ricc-common",
                    new Object[0]), notSameEntityMBSummaryNumbers.substring(0, notSameEntityMBSummaryNumbers.length() - 1));
            sdpOutputParams.append(errorNotification);
            return false;
        }
        return true;
    }

	/**
	 * Sorts each summary code into two builders by two existence queries on number. One looks for
	 * a match on the same billtype, the other for a match on a different billtype, so a code can
	 * land in both. Neither is filled when the import type equals DONOTHING's string form.
	 */
	private void getTargetMobileBillSummarys(List<DynamicObject> mobileBillSummarys, String importType,
			StringBuilder sameMBSummaryNumbers, StringBuilder notSameMBSummaryNumbers) {
		for (DynamicObject mobileBillSummary : mobileBillSummarys) {
		    String summaryNumber = mobileBillSummary.getString("number");
		    String billType = mobileBillSummary.getString("billtype_id");
		    QFilter filter1 = new QFilter("number", "=", summaryNumber);
		    QFilter filter2 = new QFilter("billtype", "=", billType);
		    boolean existsSameEntityMBSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[] {filter1, filter2});
		    if (!ImportType.DONOTHING.toString().equals(importType) && existsSameEntityMBSummary) {
		        sameMBSummaryNumbers.append(summaryNumber).append("，");
		    }
		    QFilter filter3 = new QFilter("billtype", "!=", billType);
		    boolean existsNotSameEntityMBSummary = QueryServiceHelper.exists("wf_mbillsummary_cfg", new QFilter[] {filter1, filter3});
		    if (!ImportType.DONOTHING.toString().equals(importType) && existsNotSameEntityMBSummary) {
		        notSameMBSummaryNumbers.append(summaryNumber).append("，");
		    }
		}
	}
}
