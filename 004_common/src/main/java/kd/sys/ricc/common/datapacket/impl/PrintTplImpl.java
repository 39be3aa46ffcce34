/*
 * Moves print templates into and out of a data packet. Export first picks the template ids to
 * send: either every template matched by the guide number, or the selected manage rows of type B.
 * It then asks PrintTplImpExp to build an archive and copies that archive from the temporary file
 * cache into a timestamped zip under the local path. Import streams an uploaded archive from the
 * attachment file service into a fresh PrintTplImpExp and turns its success and count tallies into
 * messages. Errors are collected in the returned SdpOutputParams.
 */
package kd.sys.ricc.common.datapacket.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.metedata.service.migrate.AbstractImpExp;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;

public class PrintTplImpl implements SubDataPacket {
    private static final Log logger = LogFactory.getLog(PrintTplImpl.class);
    private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";
    private static final String PRINTTPLID_ID = "printtplid_id";

    /**
     * Used only by export; importPacket builds its own PrintTplImpExp on each call.
     */
    private PrintTplImpExp tplImpExp = new PrintTplImpExp();
    /**
     * Resource project for the two import summary texts; every other message here loads from
     * sys-ricc-common.
     */
    private static final String PROJECT_NAME = "bos-print-business";

    /**
     * 导出打印模板
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        List<String> tplidList = new ArrayList<>();
        Object[] primaryKeyValues = sdpInputParams.getSelectRows().getPrimaryKeyValues();
        Map<String, Object> custParam = sdpInputParams.getParam();
        AddPacketProgress addPapacketProgress = sdpInputParams.getAddPacketProgress();
        String entityName = (String) custParam.get("entityname");

        boolean isFullExport = false;
        // 未勾选任何模板，全部导出
        if (primaryKeyValues.length <= 0) {
            isFullExport = true;
        }
        QFilter newTplFilter = new QFilter("type", "=", "B");
        if (isFullExport) {
            // Full export takes the printtplid_id of every bos_manageprinttpl row matching the
            // export-all filter built from the guidenumber parameter. Unlike the selected path, no
            // type B filter applies.
            DynamicObjectCollection tpls = QueryServiceHelper.query(BOS_MANAGEPRINTTPL, PRINTTPLID_ID, CommonQuery.getExportAllFiltersByNumber((String) custParam.get("guidenumber")));
            tpls.forEach(x -> tplidList.add(x.getString(PRINTTPLID_ID)));
        } else {
            // Only selected manage rows of type B load, each with its template id, number and
            // name; and() extends newTplFilter in place.
            Map<Object, DynamicObject> cacheObjs = BusinessDataServiceHelper.loadFromCache(BOS_MANAGEPRINTTPL, "printtplid.id, printtplid.number, printtplid.name", newTplFilter.and("id", "in", primaryKeyValues).toArray());
            // Any selected row that did not load aborts the whole export. For example, with 3 rows
            // selected and only 2 of type B, 3 > 2, so nothing is exported and only the message is
            // returned.
            if (primaryKeyValues.length > cacheObjs.size()) {
                logger.error("勾选数据存在旧模板，旧模板不支持导出。");
                sdpOutputParams.append(ResManager.loadKDString("勾选数据存在旧模板，旧模板不支持导出。", "PrintTplImpl_8", "sys-ricc-common"));
                return sdpOutputParams;
            }

            // 导出：当前选中的勾选信息(格式：行号+\t\t+导出实体编码+\t\t+导出实体名称，行分割符 %n)
            StringBuilder selectedInfo = new StringBuilder(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
            // Row numbers in the selected info start at 1 and follow the map's iteration order.
            int i = 1;
            for (Map.Entry<Object, DynamicObject> entry : cacheObjs.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                tplidList.add(entryValue.getString(PRINTTPLID_ID));
                DynamicObject printtplInfo = entryValue.getDynamicObject("printtplid");
                selectedInfo.append(String.format(CommonConstant.SELECTED_FORMAT, i++, printtplInfo.getString("number"), printtplInfo.getString("name")));
            }
            sdpOutputParams.setSelectedInfo(selectedInfo.toString());
        }

        // The archive is written to the caller's local path, named after the current time in
        // milliseconds.
        String locafile = sdpInputParams.getLocalPath()
                + File.separator + System.currentTimeMillis()
                + ".zip";
        TempFileCache downLoad = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = null;
        try {
            // doExport returns a location in the temporary file cache that is read back below; if
            // it throws, url stays null.
            url = tplImpExp.doExport(tplidList, 5000);
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("打印模板导出异常。", "PrintTplImpl_9", "sys-ricc-common"), e);
        }
        // A failed or empty export stops here with status 1 and no export path set.
        if (StringUtils.isEmpty(url)) {
            sdpOutputParams.setStatus(1);
            return sdpOutputParams;
        }
        // Both streams close automatically, and the archive is copied in 1 KB chunks until read
        // returns -1. A copy failure is only recorded as a message; the path is still set below.
        try (InputStream inStream = downLoad.getInputStream(url);
             FileOutputStream fileOutputStream = new FileOutputStream(locafile)) {
            byte[] bytes = new byte[1024];
            int read;
            while ((read = inStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, read);
            }
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("下载打印模板出现异常。", "PrintTplImpl_10", "sys-ricc-common"), e);
        }
        sdpOutputParams.isSuccess();

        sdpOutputParams.setExportFilePath(locafile);
        // Progress is reported as the selected row count done out of that same count.
        ScheduleUtil.addPacketFeedbackProgress(addPapacketProgress, sdpInputParams.getSelectRows().size(),
                sdpInputParams.getSelectRows().size());
        return sdpOutputParams;
    }

    /**
     * 导入打印模板
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // fileUrl must name an archive stored in the attachment file service.
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        AbstractImpExp<PrintTplService, PrintTplMetaXml> impExpService = new PrintTplImpExp();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
            // The result map's success and count entries are cast to int, and its message entry is
            // read as a list of error texts.
            Map<String, Object> result = impExpService.doImport(inputStream);
            int success = (int) result.get("success");
            int count = (int) result.get("count");
            List<String> errMsg = (List<String>) result.get("message");
            // A count of zero means nothing was parsed, and the error list is joined with newlines
            // into the message.
            if (count == 0) {
                String showMsg = ResManager.loadKDString("打印模板解析失败！%s", "PrintTplImpl_11", PROJECT_NAME);
                showMsg = String.format(showMsg, StringUtils.join(errMsg.toArray(), "\n"));
                sdpOutputParams.append(showMsg);
            }
            // Partial success adds a summary: count 5 and success 3 gives five templates, three
            // imported, followed by the reasons. With count 0 and success 0, this branch is
            // skipped.
            if (success != count) {
                String showMsg = ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。失败原因：\n%3$s", "PrintTplImpl_14", PROJECT_NAME);
                showMsg = String.format(showMsg, count, success, StringUtils.join(errMsg.toArray(), "\n"));
                sdpOutputParams.append(showMsg);
            }
        } catch (IOException e) {
            logger.error(e);
            sdpOutputParams.append(ResManager.loadKDString("打印模板导入出现异常。", "PrintTplImpl_13", "sys-ricc-common"), e);
        }
        sdpOutputParams.isSuccess();
        return sdpOutputParams;
    }
}
