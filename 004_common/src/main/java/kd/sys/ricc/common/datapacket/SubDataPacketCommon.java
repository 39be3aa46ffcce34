/*
 * Builds and reads data packets for two kinds of configuration. Rule-type data goes through
 * BOTPFileUtil: export writes XML files under a local directory and zips them, and import uploads
 * a file from a URL. Permission data (common roles, business roles, operation rules) is exported
 * as SQL text built by PermissionServiceHelper and imported by running that SQL again. Each public
 * entry point takes an SdpInputParams (custom parameter map, selected rows, local working path,
 * progress tracker) and reports messages, status and the export path through an SdpOutputParams.
 * Role selections are cut into batches by splitBatch, and each batch is written to its own file
 * before the directory is zipped.
 */
package kd.sys.ricc.common.datapacket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.plugin.botp.BOTPFileUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.exception.RiccBizException;

public class SubDataPacketCommon {

    /**
     * Shared by all methods; error paths log here before adding a user-facing message to the
     * output.
     */
    private static final Log logger = LogFactory.getLog(SubDataPacketCommon.class);
    /**
     * The three type codes are compared with the type argument of roleExport and decide which
     * PermissionServiceHelper generator builds each batch's SQL.
     */
    public static final String TYPE_PERM_ROLE = "perm_role";
    public static final String TYPE_PERM_BIZROLE = "perm_bizrole";
    public static final String TYPE_PERM_OPRATIONRULE = "perm_operationrule";
    /**
     * Key under which the BOTPFileUtil export calls leave an error message in the result JSON; a
     * non-null value there counts as failure. Import uses a separate upper-case "ERROR" key.
     */
    private static final String ERROR = "error";

    /**
     *
     * @return "导出失败，传入参数为空"
     */
    public static String getEmptyParam() {
        // Loaded from the "sys-ricc-common" resources under key SubDataPacketCommon_11; the export
        // methods return it as the only message when their input is null.
        return ResManager.loadKDString("导出失败，传入参数为空","SubDataPacketCommon_11","sys-ricc-common",new Object[0]);
    }

    private SubDataPacketCommon(){
        // Throws if the constructor is ever reached, so the class is used only through its static
        // methods.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 基础单据、业务流程、单据规则导出数据包
     */
    @Deprecated
    public static SdpOutputParams exportPacket(SdpInputParams sdpInputParams, String type) {

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        sdpOutputParams.setExportFilePath("");
        // For null input the caller gets the empty export path set just above, plus the
        // empty-parameter message.
        if(sdpInputParams == null){
           sdpOutputParams.append(getEmptyParam());
           return sdpOutputParams;
        }
        Map<String, Object> custParam = sdpInputParams.getParam();
        String entityName = (String) custParam.get("entityname");
        // CommonUtil turns the selected rows into an "ids" array for the rule export and a
        // readable "selectedInfo" summary; entityName labels that summary.
        Map<String, Object> resMap = CommonUtil.getStrArrByRowCollection(sdpInputParams.getSelectRows(), entityName);

        String[] ruleIds = (String[]) resMap.get("ids");
        sdpOutputParams.setSelectedInfo((String) resMap.get("selectedInfo"));

        BOTPFileUtil fileUtil = new BOTPFileUtil(type);
        JSONObject exportResult = new JSONObject();
        String exportFilePath;
        try {
            // exportRule writes all selected rules in one call and reports rule problems in
            // exportResult rather than throwing; those messages are appended, but the returned
            // path is still kept.
            exportFilePath = fileUtil.exportRule(sdpInputParams.getLocalPath(), ruleIds, exportResult);
            if(exportResult.get(ERROR) != null) {
                sdpOutputParams.append(exportResult.get(ERROR).toString());
                sdpOutputParams.append("\n");
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(),entityName),e);
            // On exception the path is set to null, so callers do not pick up a partly written
            // file.
            exportFilePath = null;
        }
        sdpOutputParams.setExportFilePath(exportFilePath);
        sdpOutputParams.isSuccess();
        return sdpOutputParams;

    }

    /**
     * 基础单据、业务流程、单据规则导出数据包
     */
    public static SdpOutputParams commonXmlExportPacket(SdpInputParams sdpInputParams, String type) {

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if(sdpInputParams == null){
            sdpOutputParams.append(getEmptyParam());
            return sdpOutputParams;
        }
        Map<String, Object> custParam = sdpInputParams.getParam();
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        boolean isExportAll = false;
        // An empty selection means "export everything": CommonQuery fills the same collection from
        // the guide number, and isExportAll suppresses the numbered per-row listing.
        if(selectRows.isEmpty()){
            String guideNumber = (String) custParam.get("guidenumber");
            CommonQuery.getAllSelectDatas(selectRows, guideNumber);
            isExportAll = true;
        }
        // Read after the collection may have been filled, so progress is measured against the full
        // set.
        final int totalSize = selectRows.size();
        final AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        String entityName = (String) custParam.get("entityname");
        BOTPFileUtil fileUtil = new BOTPFileUtil(type);
        JSONObject exportResult = new JSONObject();
        List<String> exportFiles = new ArrayList<>();
        String exportFilePath;
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName,entityName));
        try{
            // Xml格式导出
            for(int i = 0; i < totalSize; i++){
                if(!isExportAll) {
                    // Rows are numbered from 1; the third row, for example, is listed as number 3.
                    selectedInfo.append(String.format(CommonConstant.SELECTED_FORMAT, i + 1, selectRows.get(i).getNumber(), selectRows.get(i).getName()));
                }
                // Each row is exported by primary key into its own file under the local path.
                // exportFiles and exportResult are shared across iterations, so an error left in
                // exportResult by any row ends the loop.
                fileUtil.exportRuleFile(sdpInputParams.getLocalPath(), String.valueOf(selectRows.get(i).getPrimaryKeyValue()), exportFiles, exportResult);
                if(exportResult.get(ERROR) != null) {
                    sdpOutputParams.append(exportResult.get(ERROR).toString());
                    sdpOutputParams.append("\n");
                    sdpOutputParams.setSuccess(false);
                    // The first failing row stops the export: success is false, no zip is built
                    // and no export path is set.
                    return sdpOutputParams;
                }
                // Progress is rows done out of totalSize; after the 5th of 20 rows it reports 5 of
                // 20.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,totalSize,i+1);
            }
            sdpOutputParams.setSelectedInfo(selectedInfo.toString());

            // The zip is named type + "_" + current milliseconds, so repeated exports of the same
            // type get different names.
            String fileName = type + "_"+System.currentTimeMillis();
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress,logger, ResManager.loadKDString("数据处理已完成，正在生成文件...","SubDataPacketCommon_12","sys-ricc-common",new Object[0]));

            // zipFiles packs the local directory into fileName.zip inside that same directory;
            // only files whose canonical path contains "metadata" become entries.
            SubDataPacketCommon.zipFiles(fileName , sdpInputParams.getLocalPath());
            AppUtils.deleteFiles(sdpInputParams.getLocalPath());
            // Whether the zip exists decides the reported path; a missing zip gives the empty
            // string, while an exception gives null.
            File zipFile = new File(DevportalUtil.checkFilePath(sdpInputParams.getLocalPath() + File.separator + fileName + ".zip"));
            exportFilePath = zipFile.exists() ? zipFile.getPath() : "";

        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(),entityName),e);
            exportFilePath = null;
        }
        sdpOutputParams.setExportFilePath(exportFilePath);
        sdpOutputParams.isSuccess();
        return sdpOutputParams;

    }

    /**
     * 业务流程的导入数据包解析
     */
    public static SdpOutputParams importPacket(SdpInputParams sdpInputParams, String type) {

        // Requires non-null input whose map holds a "guideInfo" DynamicObject; its name only
        // labels error messages.
        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        BOTPFileUtil fileUtil = new BOTPFileUtil(type);
        JSONObject importResult = new JSONObject();
        // Pre-set to the empty string so that the lookup after a false result always has a value
        // to append.
        importResult.put("ERROR","");

        try{
            // The stored file URL is turned into a temporary URL that uploadRule can read from.
            String tempFileUrl = CommonUtil.getTempUrlFormFileUrl(fileUrl, 18000);
            // uploadRule signals rule-level failure by returning false; the text it left under
            // "ERROR" becomes the message.
            boolean success = fileUtil.uploadRule(tempFileUrl,importResult);
            if(!success) {
                sdpOutputParams.append(importResult.get("ERROR").toString());
                sdpOutputParams.append("\n");
            }

        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(),entityName),e);
            // An exception adds two messages: the generic import-failed tip naming entityName, and
            // one carrying the exception's own message.
            sdpOutputParams.append(String.format(ResManager.loadKDString("导入失败，%s","SubDataPacketCommon_13","sys-ricc-common",new Object[0]),e.getMessage()),e);
            sdpOutputParams.append("\n");
        }

        sdpOutputParams.isSuccess();
        return sdpOutputParams;
    }

    /**
     * 通用角色、业务角色、操作规则导出数据包
     */
    public static SdpOutputParams roleExport(SdpInputParams sdpInputParams, String type) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        if(sdpInputParams == null){
            sdpOutputParams.append(getEmptyParam());
            return sdpOutputParams;
        }
        Map<String, Object> custParam = sdpInputParams.getParam();
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        // 实施配置中心预置的业务角色
        final Set<Long> riccBizPermSet = new HashSet<>(2);
        riccBizPermSet.add(1407809474541912064L);
        riccBizPermSet.add(1407814994422136832L);
        // A selection of just the preset common role is refused with success false. If that role
        // is part of a larger selection, getCommonRoleOrOpRuleSqlStr drops it instead.
        if(TYPE_PERM_ROLE.equals(type) && selectRows.size() == 1 && "RICC_COMMON_ROLE_S".equals(selectRows.get(0).getNumber())){
            return sdpOutputParams.setSuccess(false).append(
                    ResManager.loadKDString("实施配置中心预置的通用角色无需进行传输，请重新选择数据。",
                            "SubDataPacketCommon_18", "sys-ricc-common", new Object[0]));
        }
        //业务角色
        if(TYPE_PERM_BIZROLE.equals(type) && selectRows.size() == 1 && riccBizPermSet.contains(selectRows.get(0).getPrimaryKeyValue())){
            return sdpOutputParams.setSuccess(false).append(
                    ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。",
                            "SubDataPacketCommon_19", "sys-ricc-common", new Object[0]));
        }
        // Selecting exactly the two preset business roles, in either order, is also refused. Any
        // other mix goes on to export.
        if(TYPE_PERM_BIZROLE.equals(type) && selectRows.size() == 2 && riccBizPermSet.contains(selectRows.get(0).getPrimaryKeyValue()) && riccBizPermSet.contains(selectRows.get(1).getPrimaryKeyValue()) ){
            return sdpOutputParams.setSuccess(false).append(
                    ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。",
                            "SubDataPacketCommon_19", "sys-ricc-common", new Object[0]));
        }
        boolean isExportAll = false;
        // Same export-all handling as the XML export: fill the selection from the guide number and
        // skip per-row numbering.
        if(selectRows.isEmpty()){
            String guideNumber = (String) custParam.get("guidenumber");
            CommonQuery.getAllSelectDatas(selectRows, guideNumber);
            isExportAll = true;
        }
        final int totalSize = selectRows.size();
        final AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        String entityName = (String) custParam.get("entityname");
        StringBuilder selectedInfo = new StringBuilder();
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName,entityName));
        StringBuilder roleSqls = new StringBuilder();
        // 每次处理的数量
        int batchSize = 10;
        // With a batch size of 10, 25 rows give batches of 10, 10 and 5, and each batch becomes
        // one file. An empty list still gives one empty batch.
        List<List<ListSelectedRow>> splitBatchList = splitBatch(selectRows, batchSize);
        final int batchSum = splitBatchList.size();
        // Running row count carried across batches; it is used both to number listing lines and to
        // report progress.
        int successcount = 0;
        try {
            for(int i = 0;i < batchSum; i++) {
                List<ListSelectedRow> batchSelectRows = splitBatchList.get(i);
                // The helper returns the updated count because Java passes the int by value.
                successcount = setRoleSelectedInfo(batchSelectRows, isExportAll, selectedInfo, successcount);
                if(TYPE_PERM_ROLE.equals(type) || TYPE_PERM_OPRATIONRULE.equals(type)) {
                    getCommonRoleOrOpRuleSqlStr(batchSelectRows, type, roleSqls);
                } else if(TYPE_PERM_BIZROLE.equals(type)){
                    getbizRoleSqlStr(batchSelectRows, riccBizPermSet, roleSqls);
                }
                // The name is milliseconds + "_" + batch index + ".json", so batches written in
                // the same millisecond still get distinct names.
                String filename = System.currentTimeMillis() + "_" + i +".json";
                stringToFile(sdpInputParams.getLocalPath(), filename, roleSqls);
                // Cleared after each write so that every file holds only its own batch's SQL.
                roleSqls.delete(0,roleSqls.length());
                // After the second batch of 25 rows, for example, this reports 20 of 25.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,totalSize,successcount);
            }
            ScheduleUtil.addPacketProgressComplete(addPacketProgress);
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager.loadKDString("数据处理已完成，正在生成文件...","SubDataPacketCommon_12",
                    "sys-ricc-common",new Object[0]));
            sdpOutputParams.setSelectedInfo(selectedInfo.toString());
            // dirToZip packs the local path and names the zip from entityName; its return value
            // becomes the export path.
            String zipName = CommonUtil.dirToZip(sdpInputParams.getLocalPath(), entityName);
            sdpOutputParams.setExportFilePath(zipName);

        } catch (KDException e) {
            // Only KDException is caught here; other exceptions propagate to the caller.
            sdpOutputParams.append(String.format(CommonConstant.getExportFileErrorTip(),entityName),e);
        }
        sdpOutputParams.isSuccess();
        return sdpOutputParams;
    }

    /**
     * 获取业务角色SQL语句
     */
    private static void getbizRoleSqlStr(List<ListSelectedRow> batchSelectRows, final Set<Long> bizPermSet, StringBuilder roleSqls) {
        Set<Long> selectIdSet = new HashSet<>(batchSelectRows.size());
        for(int j = 0; j < batchSelectRows.size(); j++){
            ListSelectedRow selectedRow = batchSelectRows.get(j);
            // Keys pass through toString and Long.parseLong, so a non-numeric key throws
            // NumberFormatException.
            selectIdSet.add(Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
        }
        // Removes the preset business roles. A batch holding only those roles leaves an empty set
        // for the generator.
        selectIdSet.removeAll(bizPermSet);
        roleSqls.append(PermissionServiceHelper.generateBizRolesSql(selectIdSet));
    }

    /**
     * 获取通用角色或操作规则SQL语句
     */
    private static void getCommonRoleOrOpRuleSqlStr(List<ListSelectedRow> batchSelectRows, String type, StringBuilder roleSqls) {
        Set<String> selectIdSet = new HashSet<>(batchSelectRows.size());
        for(int j = 0; j < batchSelectRows.size(); j++){
            ListSelectedRow selectedRow = batchSelectRows.get(j);
            // Keys stay as strings here, unlike the business-role path, which converts them to
            // Long.
            String id = String.valueOf(selectedRow.getPrimaryKeyValue());
            // The RICC_COMMON_ROLE_S row is excluded for every type handled here, operation rules
            // included.
            if(!"RICC_COMMON_ROLE_S".equals(selectedRow.getNumber())){
                selectIdSet.add(id);
            }
        }
        // Common roles and operation rules use different generators; both append to the same
        // builder, which the caller clears after each batch.
        if(TYPE_PERM_ROLE.equals(type)) {
            roleSqls.append(PermissionServiceHelper.generateComRolesSql(selectIdSet));
        } else {
            roleSqls.append(PermissionServiceHelper.generateOpRulesSql(selectIdSet, true, true, true, true));
        }
    }

    /**
     * 获取导出文件详情
     */
    private static int setRoleSelectedInfo(List<ListSelectedRow> batchSelectRows, boolean isExportAll, StringBuilder selectedInfo, int successcount){
        // In export-all mode only the count advances; a count of 10 plus a batch of 10 gives 20.
        if(isExportAll) {
            successcount += batchSelectRows.size();
        } else {
            for(int j = 0; j < batchSelectRows.size(); j++){
                ListSelectedRow selectedRow = batchSelectRows.get(j);
                // Post-increment inside the format call: with a count of 3 the line is numbered 4,
                // and the count becomes 4.
                selectedInfo.append(String.format(CommonConstant.SELECTED_FORMAT, successcount++ + 1, selectedRow.getNumber(), selectedRow.getName()));
            }
        }
        return successcount;
    }

    /**
     * 将数据插入到对应文件中
     */
    private static void stringToFile(String filePath, String filename, StringBuilder roleSqls) {
        // Joined with the platform separator. FileWriter(String) writes in the platform default
        // charset and replaces any existing file.
        String fullFileName = filePath + File.separator +filename;
        // 使用try-with-resources语句自动关闭资源
        try (FileWriter fileWriter = new FileWriter(fullFileName);
             BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            // 写入字符串内容
            bufferedWriter.write(roleSqls.toString());
            bufferedWriter.flush();
        } catch (Exception e) {
            // Any write failure is wrapped in RiccBizException naming the file, so roleExport's
            // KDException catch may not handle it.
            throw new RiccBizException(String.format(ResManager.loadKDString("写入文件[%1$s]失败，%2$s","SubDataPacketCommon_14","sys-ricc-common",new Object[0]),fullFileName,e));
        }
    }

    /**
     * 角色的导入数据包解析
     */
    public static SdpOutputParams roleImport(SdpInputParams sdpInputParams, String type) {

        Map<String, Object> param = sdpInputParams.getParam();
        String fileUrl = (String) param.get("fileUrl");
        DynamicObject guide = (DynamicObject) param.get("guideInfo");
        String entityName = guide.getString("name");

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A fresh working directory for the split SQL files; it is removed at the end.
        String localPath = CommonUtil.generateLocalPath();
        File localFile = CommonUtil.checkAndCreateDir(localPath);
        // The uploaded zip is read from the attachment file service by its stored URL.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        int totalFileNum = 0;
        int successFileNum = 0;
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            StringBuilder sqlBd = new StringBuilder();
            // Each zip entry is one batch file. totalFileNum counts every entry reached, whether
            // it imports or fails.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                totalFileNum++;
                // The reader wraps the zip stream and sees only the current entry. Closing it
                // would close the whole zip stream, so closing is left to the outer try.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(zipInputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    sqlBd.append(line);
                }
                // 批量导入，批次大小传入50w
                List<String> fileList = PermissionServiceHelper.exportDataBySqlFile(sqlBd, localPath, 500000);
                // The SQL is split into files under localPath, and then those files are imported.
                // A false result marks this entry as failed.
                boolean res = PermissionServiceHelper.importDataBySqlFile(fileList);
                if(res){
                    successFileNum++;
                } else{
                    // A failing entry is logged and reported by its name, and the remaining
                    // entries are still processed.
                    logger.error(String.format("批次文件【%s】,导入失败！", entry.getName()));
                    sdpOutputParams.append(String.format(ResManager.loadKDString("批次文件【%s】,导入失败！","SubDataPacketCommon_15","sys-ricc-common",new Object[0]),entry.getName()));
                }
                // Emptied per entry, so that each entry's SQL is imported on its own.
                sqlBd.delete(0, sqlBd.length());
            }
        } catch (IOException e) {
            logger.error(e);
            sdpOutputParams.append(String.format(CommonConstant.getImportFileErrorTip(),entityName),e);
        }

        // Outcomes: 3 of 3 files imported with no errors gives status 0; 2 of 3 gives status 1
        // with a summary put first; 0 imported gives status 1. An empty zip (0 of 0) with no error
        // counts as full success. The permission caches are cleared whenever at least one file was
        // imported.
        if(successFileNum == totalFileNum && sdpOutputParams.getError().length() == 0) {
            // 全部成功
            CacheMrg.clearAllCache();
            sdpOutputParams.setStatus(0);
        } else if (successFileNum > 0){
            // 部分成功
            CacheMrg.clearAllCache();
            sdpOutputParams.getError().insert(0,String.format(ResManager.loadKDString("存在导入不成功的文件，总文件数；%1$s,成功文件数：%2$s","SubDataPacketCommon_16","sys-ricc-common",new Object[0]),totalFileNum,successFileNum));
            sdpOutputParams.setStatus(1);
        }else {
            // 全部失败
            sdpOutputParams.getError().insert(0,String.format(ResManager.loadKDString("全部导入不成功的文件，总文件数；%s","SubDataPacketCommon_17","sys-ricc-common",new Object[0]),totalFileNum));
            sdpOutputParams.setStatus(1);
        }

        // Runs for every outcome above, but only when no unchecked exception escaped the import
        // loop.
        if (localFile.exists()) {
            AppUtils.deleteKd(localFile);
        }

        return sdpOutputParams;
    }

    /**
     * 批量导出流程文件
     */
    public static void exportWfToZipFile(ZipOutputStream out, DeployFile deployFile) {
        // The deploy file's text is encoded as UTF-8 and written as a single compressed entry
        // named after the file.
        String content = deployFile.getFileContent();
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        try (BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes))) {
            String fileName = deployFile.getFileName();
            ZipEntry entry = new ZipEntry(fileName);
            entry.setMethod(ZipEntry.DEFLATED);
            // The entry is not closed here. The caller owns the stream, and ZipOutputStream closes
            // the previous entry when the next one is put.
            out.putNextEntry(entry);
            int n = 0;
            byte[] buf = new byte[1024];
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            logger.error(CommonUtil.getExceptionDetailInfo(e));
            // The IOException is logged with its details and rethrown as a KDException with the
            // downloadFailed code.
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("Error:%s.", e.getMessage()));
        }
    }


    /**
     * 压缩文件
     */
    public static void zipFiles(String zipName, String zipPath) {
        // 保存多个文件路径
        JSONArray files = new JSONArray();
        //要压缩的文件路径

        String zipCheckPath = CommonUtil.checkFilePath(zipPath);
        // If the directory does not exist, files stays empty and zipFile writes no entries.
        File file = new File(CommonUtil.checkFilePath(zipCheckPath));
        if(file.exists()) {
            files.add(zipCheckPath);
        }

        // zip包名
        String zipFilePath = zipCheckPath + File.separator + zipName + ".zip";
        Path customZipPath = Paths.get(zipFilePath);
        // The zip is created inside the same directory that is being zipped.
        try(ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))){
            zipFile(files,out);
        } catch (IOException e) {
            // I/O failure while opening or closing the zip is wrapped in RiccBizException.
            throw new RiccBizException(e);
        }
    }

    // 将文件逐个写入zip
    public static void zipFile(JSONArray files,ZipOutputStream out){
        for (int i = 0; i < files.size(); i++) {
            File file = new File(CommonUtil.checkFilePath((String)files.get(i)));
            // Directories are walked recursively, passing on the canonical paths of their
            // children.
            if (file.isDirectory()){
                File[] listFiles = file.listFiles();
                JSONArray tempFiles = new JSONArray();
                assert listFiles != null;
                for (File tempFile : listFiles) {
                    try {
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        // A child whose canonical path cannot be resolved is logged and left out.
                        logger.error(e);
                    }
                }
                zipFile(tempFiles,out);
            }else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error(e);
                }
                assert path != null;
                Path zipPath  = Paths.get(DevportalUtil.checkFilePath(path));
                int t = -1;
                // The entry name starts at the first "metadata" in the canonical path:
                // /tmp/x/metadata/a/b.xml becomes metadata/a/b.xml. Files whose path lacks
                // "metadata" are skipped.
                if (path.contains("metadata")){
                    t = path.indexOf("metadata");
                }
                if (t!=-1) {
                    path = path.substring(t, path.length());
                    if(path.contains("\\")){
                        // Backslash paths become forward-slash entry names, so the zip has the
                        // same layout on every platform.
                        path = path.replace('\\', '/');
                    }
                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
                        ZipEntry entry = new ZipEntry(path);
                        entry.setMethod(ZipEntry.DEFLATED);
                        out.putNextEntry(entry);
                        int n;
                        byte[] buf = new byte[1024];
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        // Each file's entry is closed before the next file is handled.
                        out.closeEntry();
                    }catch (Exception e){
                        throw new RiccBizException(e);
                    }
                }
            }
        }
    }



    /**
     * Reads the rest of the current zip entry into memory and decodes it as UTF-8. The loop stops
     * when read returns 0 or -1, and the caller keeps ownership of the stream.
     */
    public static String getZipFileContent(ZipInputStream zipIn) throws IOException {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len = 0;
        while ((len = zipIn.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        byte[] buff = out.toByteArray();
        sb.append(new String(buff, 0, buff.length, StandardCharsets.UTF_8));

        return sb.toString();
    }

    /**
     * 根据选中行集合进行分批
     *
     * @param selectedRows 选中行集合
     * @param billBatchSize 分批的大小
     * @return 选中分批数据
     */
    public static <T> List<List<T>> splitBatch(List<T> selectedRows, int billBatchSize) {
        // A non-positive batch size falls back to 1000.
        if (billBatchSize <= 0) {
            billBatchSize = 1000;
        }
        int selectedSize = selectedRows.size();
        // 分批结果
        List<List<T>> selectedRowsGroups = new ArrayList<>(1);
        if (selectedSize <= billBatchSize) {
            // A list no larger than one batch gives a single group, which is an empty group for an
            // empty list.
            selectedRowsGroups.add(selectedRows.subList(0, selectedSize));
            return selectedRowsGroups;
        }
        int subBatchAllCount = 0;
        while (subBatchAllCount < selectedSize) {
            // Sublists are views over the original list, so changing that list's size makes them
            // invalid. For example, 25 rows in batches of 10 give the ranges 0-10, 10-20 and
            // 20-25.
            List<T> subSelectedRows =
                    selectedRows.subList(
                            subBatchAllCount,
                            Math.min(billBatchSize + subBatchAllCount, selectedSize));
            subBatchAllCount += subSelectedRows.size();
            selectedRowsGroups.add(subSelectedRows);
        }
        return selectedRowsGroups;
    }

}
