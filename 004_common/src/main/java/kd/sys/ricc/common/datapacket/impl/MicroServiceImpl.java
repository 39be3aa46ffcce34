/*
 * Moves entity data in and out through a configured microservice. On export it takes the selected
 * rows, or all rows for a guide when none are selected, and splits them into batches. It calls the
 * service's exportPacket once per batch, writes each returned file into a local directory and
 * finally zips that directory. On import it reads each entry of an uploaded zip and passes its
 * bytes to the service's importPacket, either as a temp-file URL or as a byte array, then turns
 * the success count into a status. Both directions build the call target from the same JSON config
 * and reuse one parameter map that is changed before each call; isRightMicroServiceParams checks
 * each response's keys before its code is read.
 */
package kd.sys.ricc.common.datapacket.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.SubDataPacketCommon;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.microservice.MicroServiceHandler;
import kd.sys.ricc.common.microservice.MicroServiceParam;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;

/**
 * 微服务模式数据包实现类，结构化数据模式数据包实现的通用方法。支持一键打包，根据选中行打包，微服务方式一键引入和微服务引入方式，
 */
public class MicroServiceImpl implements SubDataPacket {
    private static final Log logger = LogFactory.getLog(MicroServiceImpl.class);

    //导出数据包方法
    public static final String EXPORT_PACKET = "exportPacket";
    //导入数据包方法
    public static final String IMPORT_PACKET = "importPacket";
    //微服务参数中云名称
    public static final String CLOUD = "cloud";
    //微服务参数中应用标识
    public static final String APP_ID = "appid";
    //微服务参数中服务名称
    public static final String SERVICE_NAME = "servicename";
    //微服务参数分页，页面size
    public static final String BATCH_COUNT = "batchcount";
    //微服务参数，自定义参数
    public static final String PARAMS = "params";
    //微服务返回值，byte数组标识
    public static final String BYTE_ARR = "byte_arr";

    /**
     * Returns a localized format template with one %s placeholder; callers fill it with the
     * 1-based batch number (i + 1).
     */
    private String getMicroFail() {
        return ResManager.loadKDString("\u5fae\u670d\u52a1\u5206\u6279\u5904\u7406\u6570\u636e\u51fa\u9519\uff0c\u6279\u6b21\u7f16\u53f7\uff1a%s\uff0c\u9519\u8bef\u539f\u56e0\uff1a", "MicroServiceImpl_25", "sys-ricc-common", new Object[0]);
    }


    /**
     * 微服务方式导出数据包
     *
     * @param sdpInputParams 数据包导出输入参数
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        ListSelectedRowCollection selectedRows = sdpInputParams.getSelectRows();
        Map<String, Object> param = sdpInputParams.getParam();
        String entityNumber = (String) param.get("entitynumber");
        String entityName = (String) param.get("entityname");
        // Decides whether per-batch row listings are written into selectedInfo;
        // setBatchSelectedInfo returns at once when this is true.
        boolean isAllExport = false;
        //判断是否是一键打包，若一键打包，则用户未选择数据，获取所有数据
        if (selectedRows.isEmpty()) {
            logger.info("\u5fae\u670d\u52a1\u65b9\u5f0f\u4e00\u952e\u6253\u5305\u5bfc\u51fa\u6570\u636e\u5f00\u59cb");
            String guideNumber = (String) param.get("guidenumber");
            // The empty collection is handed to the query together with the guide number, and its
            // size is read only afterwards, so totalSize counts whatever rows the query adds.
            CommonQuery.getAllSelectDatas(selectedRows, guideNumber);
            isAllExport = true;
        }
        int totalSize = selectedRows.size();
        String serviceConfig = (String) param.get("serviceconfig");
        // The serviceconfig JSON supplies the batch size, transfer type, custom params and,
        // through getMicroServiceParam, the cloud, app and service to call.
        JSONObject obj = JSON.parseObject(serviceConfig);
        //分批数量，若数据量过大，先进行分批处理
        int batchCount = obj.getIntValue(BATCH_COUNT);
        //文件传输方式，是临时文件或者byte数组
        String fileTransferType = obj.getString("filetransfertype");
        //自定义参数
        String custParamStr = obj.getString(PARAMS);
        //设置微服务需要的参数
        MicroServiceParam microServiceParam = getMicroServiceParam(obj, EXPORT_PACKET);
        //将数据按照设置的批次进行拆分
        List<List<ListSelectedRow>> splitList = SubDataPacketCommon.splitBatch(selectedRows, batchCount);
        //设置微服务传入的实体名称和标识
        Map<String, Object> microParamMap = new HashMap<>(5);
        // One map object is attached to microServiceParam and reused for every batch; only the
        // listSelectedRowList key changes inside the loop.
        microParamMap.put("entity_number", entityNumber);
        microParamMap.put("entity_name", entityName);
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put(PARAMS, custParamStr);
        microServiceParam.setParas(microParamMap);
        MicroServiceHandler microServiceHandler = new MicroServiceHandler();
        StringBuilder selectedInfo = new StringBuilder();
        // The selection summary opens with the total row count, followed by a title line that uses
        // the entity name twice.
        selectedInfo.append(String.format(ResManager.loadKDString("\u603b\u6570\u636e\uff1a%d\u6761%n", "MicroServiceImpl_26", "sys-ricc-common", new Object[0]), totalSize));
        selectedInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        // 记录增加数据包任务的进度信息
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        // Running total of rows exported so far, reported as progress against totalSize after each
        // successful batch.
        int successCount = 0;
        for (int i = 0; i < splitList.size(); i++) {
            List<ListSelectedRow> oneBatchList = splitList.get(i);
            // Overwrites the previous batch's rows in the shared map, so each call sees only the
            // current batch.
            microParamMap.put("listSelectedRowList", oneBatchList);
            Map<String, Object> resultMap;
            try {
                // Any exception from the call ends the whole export at this batch, and no zip is
                // built; files already written by earlier batches stay in the local directory.
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception e) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1), e);
                sdpOutputParams.setSuccess(Boolean.FALSE);
                return sdpOutputParams;
            }
            //检查微服务返回参数是否符合预期规范
            if (!isRightMicroServiceParams(resultMap, EXPORT_PACKET, fileTransferType, sdpOutputParams)) {
                return sdpOutputParams;
            }
            //微服务处理结果成功时，获取的文件保存到本地
            int code = (Integer) resultMap.get("code");
            if (code != 0) {
                // A nonzero code records the service's msg as the user message and dev_msg as
                // detail, then stops the export at this batch.
                sdpOutputParams.append(String.format(getMicroFail(), i + 1) + resultMap.get("msg"), (String) resultMap.get("dev_msg"));
                sdpOutputParams.setSuccess(Boolean.FALSE);
                return sdpOutputParams;
            } else {
                String localDir = sdpInputParams.getLocalPath();
                // Writes this batch's file into the local directory, using the batch index to keep
                // file names apart; a false result has already recorded its failure.
                if (!getFileToLocal(localDir, sdpOutputParams, fileTransferType, resultMap, i)) {
                    return sdpOutputParams;
                }
                // Example: with 250 rows returned as batches of 100, 100 and 50, progress is
                // reported as 100, 200 and then 250 of 250.
                successCount += oneBatchList.size();
                setBatchSelectedInfo(oneBatchList, selectedInfo, isAllExport, i);
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, successCount);
            }
        }
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setSelectedInfo(selectedInfo.toString());
            // The whole local directory, holding one file per batch, is zipped under the entity
            // name, and that zip becomes the export result path.
            String zipName = CommonUtil.dirToZip(sdpInputParams.getLocalPath(), entityName);
            sdpOutputParams.setExportFilePath(zipName);
        }
        // Progress is marked complete only on this path, after every batch has run.
        ScheduleUtil.addPacketProgressComplete(addPacketProgress);
        return sdpOutputParams;
    }

    /**
     * 微服务导出数据时，获取临时文件或byte数组方式的文件内容到本地
     *
     * @param localDir         存储文件的本地文件夹
     * @param sdpOutputParams  导出服务返回信息对象
     * @param fileTransferType 文件传输方式
     * @param resultMap        服务端返回的信息
     * @param i                分页计数
     * @return 若获取成功，则返回true
     */
    public boolean getFileToLocal(String localDir, SdpOutputParams sdpOutputParams, String fileTransferType, Map<String, Object> resultMap, int i) {
        // A millisecond timestamp is the fallback name, used when a byte-array response has no
        // file_name.
        String fileName = System.currentTimeMillis() + "";
        InputStream fileInputStream = null;
        // Only the TempFile value takes the URL branch; any other transfer type is read from
        // byte_arr.
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            String exportUrl = (String) resultMap.get("export_url");
            // A null content means nothing could be fetched from export_url, which counts as a
            // failure for this batch.
            TempFileCacheDownloadable.Content content = CommonUtil.getCacheContentFromTempUrl(exportUrl);
            if (content == null) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1));
                sdpOutputParams.append(String.format(ResManager.loadKDString("\u4ece\u4e34\u65f6\u6587\u4ef6\u5730\u5740\uff1a%s, \u83b7\u53d6\u6587\u4ef6\u5931\u8d25\u3002", "MicroServiceImpl_27", "sys-ricc-common", new Object[0]), exportUrl));
                sdpOutputParams.setSuccess(Boolean.FALSE);
                return Boolean.FALSE;
            }
            // The 0-based batch index is put in front of the name so equal names from different
            // batches do not overwrite each other; for example, batch 2 returning a.json is saved
            // as 2_a.json.
            fileName = i + "_" + content.getFilename();
            fileInputStream = content.getInputStream();
        } else {
            byte[] byteArr = (byte[]) resultMap.get(BYTE_ARR);
            if (resultMap.containsKey("file_name")) {
                fileName = i + "_" + resultMap.get("file_name");
            }
            // A missing or zero-length byte array is treated as a failed batch, not as an empty
            // file.
            if (byteArr != null && byteArr.length > 0) {
                fileInputStream = new ByteArrayInputStream(byteArr);
            } else {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1));
                sdpOutputParams.append(ResManager.loadKDString("\u83b7\u53d6\u6587\u4ef6\u5931\u8d25\uff0c\u4ece\u8fd4\u56de\u7684byte \u6570\u7ec4\u4e2d\u83b7\u53d6\u4e0d\u5230\u6587\u4ef6\u3002", "MicroServiceImpl_28", "sys-ricc-common", new Object[0]));
                sdpOutputParams.setSuccess(Boolean.FALSE);
                return Boolean.FALSE;
            }
        }
        File tmp = new File(localDir + File.separator + fileName);
        // The output stream is closed by try-with-resources; the input stream is not in the
        // resource list, so the finally block closes it.
        try (OutputStream os = new FileOutputStream(tmp);) {
            CommonUtil.inputStreamToOutputStream(fileInputStream, os);
        } catch (IOException e) {
            sdpOutputParams.append(String.format(ResManager.loadKDString("%s\u83b7\u53d6\u6587\u4ef6\u5931\u8d25\u3002", "MicroServiceImpl_29", "sys-ricc-common", new Object[0]), getMicroFail(), i + 1), e);
            sdpOutputParams.setSuccess(Boolean.FALSE);
            return Boolean.FALSE;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // A failure to close is only logged and does not change the true result of a
                    // file that was already written.
                    logger.error("\u5fae\u670d\u52a1\u6d41\u5173\u95ed\u5931\u8d25\u3002");
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 导出时，设定本批次处理的数据信息
     *
     * @param oneBatchList  本批次数据主键编码预名称列表
     * @param selectedInfo  本次导出全部数据的主键编码名称信息
     * @param isAllExport   是否一键打包导出数据
     * @param batch         批次计数
     */
    public void setBatchSelectedInfo(List<ListSelectedRow> oneBatchList, StringBuilder selectedInfo, boolean isAllExport, int batch) {
        // One-click exports only keep the total and title header, since the full list would be
        // every row.
        if (isAllExport) {
            return;
        }
        // Batches are shown 1-based, so loop index 0 appears as batch 1.
        int batchNumber = batch + 1;
        selectedInfo.append(String.format(ResManager.loadKDString("----\u5206\u6279\u6570\u636e\uff0c\u6279\u6b21\u7f16\u53f7\uff1a%s----%n", "MicroServiceImpl_30", "sys-ricc-common", new Object[0]), batchNumber));
        for (int j = 0; j < oneBatchList.size(); j++) {
            // Each row line carries its 1-based position within the batch together with the row's
            // number and name.
            selectedInfo.append(String.format(CommonConstant.SELECTED_FORMAT, j + 1, oneBatchList.get(j).getNumber(), oneBatchList.get(j).getName()));
        }
    }

    /**
     * 检查微服务调用后返回的参数是不是预期的参数
     * @param resultMap 微服务方式调用结果返回的参数
     * @param method 调用微服务的方法
     * @param fileTransferType 导入或导出的文件传输方式，临时文件或byte数组
     * @param sdpOutputParams 数据包处理结果信息
     * @return
     */
    public boolean isRightMicroServiceParams(Map<String, Object> resultMap, String method, String fileTransferType, SdpOutputParams sdpOutputParams) {
        // A null response adds two messages, the second listing the keys the given method must
        // return, and fails the check. This method only appends messages; it never changes the
        // success flag.
        if (resultMap == null) {
            sdpOutputParams.append(ResManager.loadKDString("\u5fae\u670d\u52a1\u8fd4\u56de\u53c2\u6570\u4e3anull\uff0c\u8bf7\u786e\u8ba4\u3002", "MicroServiceImpl_31", "sys-ricc-common", new Object[0]));
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s\u65b9\u6cd5\u9700\u8981\u8fd4\u56demap\u53c2\u6570\u4e3a%2$s", "MicroServiceImpl_32", "sys-ricc-common", new Object[0]), method,
                    EXPORT_PACKET.equals(method) ? ResManager.loadKDString("code,msg,export_url\uff08\u4f20\u8f93\u7c7b\u578b\u4e3a\u4e34\u65f6\u6587\u4ef6\u65f6\uff09\uff0cbyte_arr\uff08\u4f20\u8f93\u7c7b\u578b\u4e3abyte\u6570\u7ec4\u65f6\uff09", "MicroServiceImpl_33", "sys-ricc-common", new Object[0]) : "code,msg"));
            return Boolean.FALSE;
        }
        // Without code the response cannot be classified, so the check fails before any cast.
        if (!resultMap.containsKey("code")) {
            sdpOutputParams.append(ResManager.loadKDString("\u5fae\u670d\u52a1\u8fd4\u56de\u53c2\u6570\u5f02\u5e38\uff0c\u5fc5\u987b\u8fd4\u56decode\uff08\u5fae\u670d\u52a1\u6267\u884c\u72b6\u6001\uff09\u3002", "MicroServiceImpl_34", "sys-ricc-common", new Object[0]));
            return Boolean.FALSE;
        }
        // The code value must be an Integer; any other type throws at this cast.
        int code = (Integer) resultMap.get("code");
        // A failure code must carry msg, because callers show msg as the error reason.
        if (code != 0 && !resultMap.containsKey("msg")) {
            sdpOutputParams.append(ResManager.loadKDString("\u5904\u7406\u7684\u6570\u636e\u672a\u6210\u529f\u65f6\uff0c\u5fc5\u987b\u8fd4\u56demsg\uff08\u9519\u8bef\u4fe1\u606f\uff09,\u53ef\u9009\u8fd4\u56dedev_msg\uff08\u5806\u6808\u4fe1\u606f\uff09\u3002", "MicroServiceImpl_35", "sys-ricc-common", new Object[0]));
            return Boolean.FALSE;
        }
        //处理未成功，但已返回msg
        if (code != 0) {
            return Boolean.TRUE;
        }
        //导出数据时，若成功，则必须返回文件。分为临时文件和byte数组方式
        if (EXPORT_PACKET.equals(method)) {
            // For export, ByteArray requires byte_arr; every other transfer type requires
            // export_url. Only key presence is checked, not the content.
            if (FileTransferType.ByteArray.getValue().equals(fileTransferType)) {
                if (!resultMap.containsKey(BYTE_ARR)) {
                    sdpOutputParams.append(ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e\u5fc5\u987b\u8fd4\u56debyte_arr\uff08\u5bfc\u51fa\u7684byte\u6570\u7ec4\uff09\u3002", "MicroServiceImpl_36", "sys-ricc-common", new Object[0]));
                    return Boolean.FALSE;
                }
            } else {
                if (!resultMap.containsKey("export_url")) {
                    sdpOutputParams.append(ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e\u5fc5\u987b\u8fd4\u56deexport_url\uff08\u5bfc\u51fa\u7684\u4e34\u65f6\u6587\u4ef6\u5730\u5740\uff09\u3002", "MicroServiceImpl_37", "sys-ricc-common", new Object[0]));
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 微服务方式引入数据包
     *
     * @param sdpInputParams 数据包引入输入参数
     * @return
     */
    @Override
    @SuppressWarnings("unchecked")
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        Map<String, Object> custParam = sdpInputParams.getParam();
        // fileUrl points to the uploaded zip in the attachment file service, and guideInfo carries
        // the guide whose plugin field holds the service config JSON.
        String fileUrl = (String) custParam.get("fileUrl");
        DynamicObject guide = (DynamicObject) custParam.get("guideInfo");
        String serviceConfig = guide.getString("plugin");
        JSONObject obj = JSON.parseObject(serviceConfig);
        String fileTransferType = obj.getString("filetransfertype");
        String custParamStr = obj.getString(PARAMS);
        MicroServiceParam microServiceParam = getMicroServiceParam(obj, IMPORT_PACKET);
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        int totalFileNum = 0;
        int successFileNum = 0;
        // The temp-file cache is used only when the transfer type is TempFile, to publish each zip
        // entry at a URL.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        MicroServiceHandler microServiceHandler = new MicroServiceHandler();
        // As on export, one map is shared by every call; each zip entry overwrites either
        // import_url or byte_arr before its call.
        Map<String, Object> microParamMap = new HashMap<>(5);
        microParamMap.put("entity_number", guide.getString("formid"));
        microParamMap.put("entity_name", guide.getString("name"));
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put(PARAMS, custParamStr);
        microServiceParam.setParas(microParamMap);
        try (InputStream inputStream = fileService.getInputStream(fileUrl);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream);) {
            ZipEntry entry;
            // Each zip entry is one file and leads to one microservice call, so totalFileNum
            // counts the calls that were attempted.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                totalFileNum++;
                String fileName = entry.getName();
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
                    // Reading from a ZipInputStream yields only the bytes of the current entry, so
                    // the buffer holds exactly one file, kept fully in memory.
                    CommonUtil.inputStreamToOutputStream(zipInputStream, byteArrayOutputStream);
                    getImportFileParams(fileTransferType, cache, microParamMap, fileName, byteArrayOutputStream);
                    Map<String, Object> resultMap;
                    try {
                        resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
                    } catch (Exception e) {
                        sdpOutputParams.append(String.format(ResManager.loadKDString("\u5fae\u670d\u52a1\u5206\u6279\u5f15\u5165\u6570\u636e\u51fa\u9519\uff0c\u6279\u6b21\u6587\u4ef6\uff1a%1$s, \u9519\u8bef\u539f\u56e0\uff1a%2$s", "MicroServiceImpl_38", "sys-ricc-common", new Object[0]), fileName, e.getMessage()), e);
                        sdpOutputParams.setSuccess(Boolean.FALSE);
                        // Unlike export, a failed call here records the error and moves on to the
                        // next entry, so later files are still imported.
                        continue;
                    }
                    if (!isRightMicroServiceParams(resultMap, IMPORT_PACKET, fileTransferType, sdpOutputParams)) {
                        // An invalid response has already appended its reason; the entry is
                        // skipped without raising successFileNum.
                        continue;
                    }
                    int code = (Integer) resultMap.get("code");
                    if (code != 0) {
                        sdpOutputParams.append(String.format(ResManager.loadKDString("\u6587\u4ef6\u540d\uff1a%1$s, \u6570\u636e\u5904\u7406\u51fa\u9519\uff0c\u9519\u8bef\u539f\u56e0\uff1a%2$s", "MicroServiceImpl_39", "sys-ricc-common", new Object[0]), fileName, resultMap.get("msg")), (String) resultMap.get("dev_msg"));
                        sdpOutputParams.setSuccess(Boolean.FALSE);
                    } else {
                        // Only entries whose response code is 0 count as successes for
                        // getFileImportTips.
                        successFileNum++;
                    }
                }
            }
        } catch (IOException e) {
            // A read error on the zip is logged and recorded, and the counts reached so far still
            // go through getFileImportTips below.
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("\u83b7\u53d6\u6587\u4ef6\u53d1\u751f\u5f02\u5e38\u3002", "MicroServiceImpl_40", "sys-ricc-common", new Object[0]), e);
        }
        getFileImportTips(sdpOutputParams, totalFileNum, successFileNum);
        return sdpOutputParams;
    }

    /**
     * 微服务导入数据时，把临时文件地址或byte数组设置到微服务参数中
     * @param fileTransferType 文件传输方式，是临时文件或者byte数组
     * @param cache 临时文件缓存对象
     * @param microParamMap 微服务参数Map
     * @param fileName 每个zip文件中的内容文件名称
     * @param byteArrayOutputStream 内容文件的byte数组存储对象
     */
    public void getImportFileParams(String fileTransferType, TempFileCache cache, Map<String, Object> microParamMap, String fileName, ByteArrayOutputStream byteArrayOutputStream) {
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            String tempFileUrl = cache.saveAsUrl(fileName, byteArrayOutputStream.toByteArray(), 5000);
            // A relative temp-file URL that starts with "tempfile" and contains no "http" gets the
            // domain context URL in front, giving the service a full address.
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
            microParamMap.put("import_url", tempFileUrl);
        } else {
            // In byte mode the whole entry is sent in the parameter map as a byte array, with no
            // temp file.
            microParamMap.put(BYTE_ARR, byteArrayOutputStream.toByteArray());
        }
    }
    /**
     * 根据引入成功的文件数量和总文件数量，设置处理状态及错误提示
     * @param sdpOutputParams 引入服务返回信息对象
     * @param totalFileNum 总文件数量
     * @param successFileNum 成功数量
     */
    public void getFileImportTips(SdpOutputParams sdpOutputParams, int totalFileNum, int successFileNum) {
        // Example: 3 of 3 gives status 0, 1 of 3 gives status 1 with a partial-failure summary,
        // and 0 of 3 gives status 1 with an all-failed summary. An empty zip, 0 of 0, also gives
        // status 0.
        if (successFileNum == totalFileNum) {
            sdpOutputParams.setStatus(0);
        } else if (successFileNum > 0) {
            // insert(0, ...) puts the summary ahead of the per-file messages appended during the
            // import loop.
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("\u5b58\u5728\u5bfc\u5165\u4e0d\u6210\u529f\u7684\u6587\u4ef6\uff0c\u603b\u6587\u4ef6\u6570\uff1a%1$s,\u6210\u529f\u6587\u4ef6\u6570\uff1a%2$s", "MicroServiceImpl_41", "sys-ricc-common", new Object[0]), totalFileNum, successFileNum));
            sdpOutputParams.setStatus(1);
        } else {
            sdpOutputParams.getError().insert(0, String.format(ResManager.loadKDString("\u6587\u4ef6\u5168\u90e8\u5bfc\u5165\u4e0d\u6210\u529f\u7684\uff0c\u603b\u6587\u4ef6\u6570\uff1a%s\uff1b", "MicroServiceImpl_42", "sys-ricc-common", new Object[0]), totalFileNum));
            sdpOutputParams.setStatus(1);
        }
    }

    /**
     * 根据数据包的配置信息，获取微服务的参数
     * @param obj 微服务配置参数
     * @param methodName 导入或导出的方法，exportPacket或importPacket
     * @return
     */
    public MicroServiceParam getMicroServiceParam(JSONObject obj, String methodName) {
        // getString returns null for a missing key, so an incomplete config produces a param with
        // null fields rather than an error here.
        String cloudNumber = obj.getString(CLOUD);
        String appNumber = obj.getString(APP_ID);
        String serviceName = obj.getString(SERVICE_NAME);
        MicroServiceParam microServiceParam = new MicroServiceParam();
        microServiceParam.setCloudNumber(cloudNumber);
        microServiceParam.setAppNumber(appNumber);
        microServiceParam.setServiceName(serviceName);
        microServiceParam.setMethodName(methodName);
        return microServiceParam;
    }
}
