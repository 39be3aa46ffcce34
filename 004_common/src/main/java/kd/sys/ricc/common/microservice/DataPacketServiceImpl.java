/*
 * Exports and imports data packets through result maps. Export passes the selected rows and a
 * fresh local directory to CommonDataPacketImpl. The resulting file is returned either as a
 * temporary download URL or as raw bytes, depending on file_transfer_type. Import reads the packet
 * from a temporary URL or from bytes in the parameters, parses it as JSON, and hands the data to a
 * batch sync mode selected by synmode. Both methods report with "code" (0 or 1), "msg" and, on
 * errors, "dev_msg".
 */
package kd.sys.ricc.common.microservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.common.datapacket.impl.CommonDataPacketImpl;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.util.CommonUtil;

/**
 * 功能描述：基础数据微服务公共服务
 */
public class DataPacketServiceImpl implements DataPacketService {
    /**
     * 导出业务数据
     *
     * @param param 参数
     * @return 返回导出业务数据
     */
    @Override
    public Map<String, Object> exportPacket(Map<String, Object> param) {
        String entityNumber = (String) param.get("entity_number");
        String fileTransferType = (String) param.get("file_transfer_type");
        // The entity number is copied under a second key because the same param map is passed on
        // to the export.
        param.put("entitynumber", entityNumber);
        List<ListSelectedRow> listSelectedRowList = (List) param.get("listSelectedRowList");
        CommonDataPacketImpl commonDataPacket = new CommonDataPacketImpl();
        SdpInputParams sdpInputParams = new SdpInputParams();
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        listSelectedRows.addAll(listSelectedRowList);
        // The local directory is created before export so the packet file can be written into it.
        String localPath = CommonUtil.generateLocalPath();
        CommonUtil.checkAndCreateDir(localPath);
        sdpInputParams.setSelectRows(listSelectedRows);
        sdpInputParams.setLocalPath(localPath);
        sdpInputParams.setParam(param);
        SdpOutputParams sdpOutputParams = commonDataPacket.exportPacket(sdpInputParams);
        Map<String, Object> returnMap = new HashMap();
        String filePath;
        // On export failure no file_name is put in the result, only the code and messages.
        if (!sdpOutputParams.isSuccess()) {
            returnMap.put("msg", sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg", sdpOutputParams.getDevErrorStr());
            returnMap.put("code", 1);
            return returnMap;
        }
        filePath = sdpOutputParams.getExportFilePath();
        // The TempFile transfer type returns a URL to the exported file. Any other value,
        // including null, reads the whole file into memory and returns it under byte_arr.
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            String tempUrl = CommonUtil.getTempUrlFormLocalFile(filePath, 0);
            returnMap.put("code", 0);
            returnMap.put("msg", ResManager.loadKDString("导出成功", "DataPacketServiceImpl_9", "sys-ricc-common"));
            returnMap.put("export_url", tempUrl);
        } else {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                    CommonUtil.inputStreamToOutputStream(fileInputStream, byteArrayOutputStream);
                    returnMap.put("code", 0);
                    returnMap.put("msg", ResManager.loadKDString("导出成功", "DataPacketServiceImpl_9", "sys-ricc-common"));
                    returnMap.put("byte_arr", byteArrayOutputStream.toByteArray());
                }
            } catch (IOException e) {
                // A read failure still falls through to the file_name line below, so the result
                // carries code 1 together with a file name.
                returnMap.put("code", 1);
                returnMap.put("msg", String.format(ResManager.loadKDString("导出失败，%s", "DataPacketServiceImpl_10", "sys-ricc-common"), e.getMessage()));
                returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
            }
        }
        // The file name is built from the current time in milliseconds plus a fixed suffix, not
        // from the exported file path.
        returnMap.put("file_name", System.currentTimeMillis() + "_micro.json");
        return returnMap;
    }

    /**
     * 导入业务数据
     *
     * @param param 参数
     * @return 返回导入业务数据
     */
    @Override
    public Map<String, Object> importPacket(Map<String, Object> param) {
        String fileTransferType = (String) param.get("file_transfer_type");
        SdpInputParams sdpInputParams = new SdpInputParams();
        String fileUrl = (String) param.get("import_url");
        sdpInputParams.setParam(param);
        CommonDataPacketImpl commonDataPacket = new CommonDataPacketImpl();
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        Map<String, Object> returnMap = new HashMap();
        InputStream in = null;
        try {
            // The source mirrors export: TempFile reads from the cached temp URL in import_url,
            // and anything else expects a byte array under byte_arr.
            if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
                TempFileCacheDownloadable.Content cacheContentFromTempUrl = CommonUtil.getCacheContentFromTempUrl(fileUrl);
                in = cacheContentFromTempUrl.getInputStream();
            } else {
                byte[] bytes = (byte[]) param.get("byte_arr");
                in = new ByteArrayInputStream(bytes);
            }
            JSONObject dataMap = null;
            try {
                // Only JSON parse errors are answered here with code 1. The finally block closes
                // the stream on both the success and the early-return paths.
                try {
                    String resStr = CommonUtil.inputStreamToString(in);
                    dataMap = JSON.parseObject(resStr);
                } catch (JSONException e) {
                    returnMap.put("msg", String.format(ResManager.loadKDString("子包数据转换json失败，原因：%s", "DataPacketServiceImpl_11", "sys-ricc-common"), e.getMessage()));
                    returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
                    returnMap.put("code", 1);
                    return returnMap;
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }

            }

            // Parsing can return null, for example on empty content, so that case is reported
            // separately as a failure.
            if (dataMap == null) {
                returnMap.put("msg", ResManager.loadKDString("获取文件数据失败！", "DataPacketServiceImpl_12", "sys-ricc-common"));
                returnMap.put("code", 1);
                return returnMap;
            }

            // idSet is the key-set view of the parsed map, so removing entityType below also
            // removes it from idSet before the sync runs.
            Set<String> idSet = dataMap.keySet();
            String entryentity = null;
            if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
                entryentity = String.valueOf(dataMap.remove("entityType"));
                Object synmode = sdpInputParams.getParam().get("synmode");
                // synmode must equal "RollbackOnError" exactly to select rollback mode; any other
                // value, or none, uses resume mode.
                if (synmode != null && "RollbackOnError".equals(String.valueOf(synmode))) {
                    commonDataPacket.synOnBatchRollbackMode(sdpOutputParams, dataMap, entryentity, idSet);
                } else {
                    commonDataPacket.synOnBatchResumeMode(sdpOutputParams, dataMap, entryentity, idSet);
                }

                // Success means an empty error text. Both the status and the returned code are 0
                // only when no error was collected.
                sdpOutputParams.setStatus(sdpOutputParams.getError().length() <= 0 ? 0 : 1);
                returnMap.put("msg", sdpOutputParams.getError());
                returnMap.put("dev_msg", sdpOutputParams.getDevError());
                returnMap.put("code", sdpOutputParams.getError().length() <= 0 ? 0 : 1);
            } else {
                returnMap.put("msg", ResManager.loadKDString("没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏", "DataPacketServiceImpl_13", "sys-ricc-common"));
                returnMap.put("code", 1);
                return returnMap;
            }
        } catch (Exception e) {
            returnMap.put("msg", e.getMessage());
            returnMap.put("dev_msg", CommonUtil.getExceptionDetailInfo(e));
            returnMap.put("code", 1);
            return returnMap;
        }
        // When the output reports failure, its error strings replace the messages set above and
        // the code is forced to 1.
        if (!sdpOutputParams.isSuccess()) {
            returnMap.put("msg", sdpOutputParams.getErrorStr());
            returnMap.put("dev_msg", sdpOutputParams.getDevErrorStr());
            returnMap.put("code", 1);
            return returnMap;
        } else {
            return returnMap;
        }
    }

}
