/*
 * Runs the scheduled add-to-transfer-packet job: it reads the target packet and selected rows from
 * the job parameters, hands them to SubDataPacketDispatch.exportPacket, and saves the resulting
 * sub-packet into the target packet. Metadata export forms take a separate path through
 * BizAppExportHandle, using app ids cached on the parent page. Progress, failures and counts reach
 * the UI through one lazily created AddPacketProgress, and in direct-add mode a config log is
 * opened before the work and closed with success counts afterwards.
 */
package kd.sys.ricc.common.schedule.addpacket;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.sys.ricc.common.datapacket.SubDataPacketDispatch;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.handle.BizAppExportHandle;
import kd.sys.ricc.common.log.AbstractLogRecord;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecordBuilder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.schedule.AbstractSerailTask;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 添加到传输包调度服务
 */
public class AddDataPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(AddDataPacketTask.class);

    private AddPacketProgress addPacketProgress;

    private ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // All parameters come from the scheduler job map; custParam is passed through unchanged to
        // exportPacket.
        Map<String, Object> custParam = (Map<String, Object>) map.get("custParam");
        Object selectGuideId = map.get("guideId"); // 向导的id
        String pageId = (String) map.get("parentPageId"); // 父页面的pageId
        String formId = (String) map.get("formId");
        String packMode = (String) map.get("packmode");
        String packetType = (String) map.get("packettype");
        ListSelectedRow selectedPacket = null;
        // The packet arrives as a JSON object with keys na, pkv and nu; a missing object or wrong
        // type fails the task and returns without calling complete().
        try {
            JSONObject obj = (JSONObject) map.get("selectedPacket");
            selectedPacket = new ListSelectedRow();
            selectedPacket.setName(obj.getString("na"));
            selectedPacket.setPrimaryKeyValue(obj.getLongValue("pkv"));
            selectedPacket.setNumber(obj.getString("nu"));
        } catch (Exception e) {
            String msg = CommonUtil.getExceptionDetailInfo(e);
            logger.error("AddDataPacketTask.获取传输包.error:配置项id:" + selectGuideId + msg);
            getAddPacketProgress().fail(msg);
            return;
        }
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            configLog.preWriteLog(selectedPacket.getNumber(), selectedPacket.getName(), 3, taskId);
        }
        // 元数据导出直接走云端方式
        if ("ricc_metadata_export".equals(formId)) {
            // The metadata path writes its own log and completes the progress itself, so nothing
            // below runs for it.
            metadataPacket(pageId, selectedPacket);
            return;
        }
        // 获取选中单据
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        String selectedDataStr = (String) map.get("selectedData");
        // An empty or missing selectedData leaves an empty collection, so progress starts at 0 of
        // 0.
        if (!StringUtils.isEmpty(selectedDataStr)) {
            listSelectedRows = ListSelectedRowCollection.deSerialize((String) map.get("selectedData"));
        }
        getAddPacketProgress().feedbackProgress(listSelectedRows.size(), 0);
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Starts as unsuccessful so that if exportPacket throws, this fallback object carries the
        // error into the status check below.
        sdpOutputParams.setSuccess(false);
        StringBuilder errMessage = new StringBuilder();
        try {
            sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket,
                    listSelectedRows, pageId, custParam, getAddPacketProgress());
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(String.format(ResManager.loadKDString("添加到传输包失败！原因：%s",
                    "AddDataPacketTask_0", "sys-ricc-common", new Object[]{}), e.getMessage()), e);
            getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
        }
        sdpOutputParams.setEndTime();
        if (sdpOutputParams.getStatus() != 0) {
            sdpOutputParams.getError().insert(0, errMessage);
            logger.error(sdpOutputParams.getDevErrorStr());
            getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
        } else {
            DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
            // Only a zero status saves the sub-packet, stored under the selected packet's primary
            // key.
            SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
        }
        // 添加功能日志
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            // Runs only in direct-add mode, matching the preWriteLog above.
            addLog(listSelectedRows.size(), sdpOutputParams.getLogRecordBuilder());
        }
        // Pushes the final custom data, including any fail flags set above, to the scheduler.
        getAddPacketProgress().complete();
    }

    /**
     * Success is all or nothing: any recorded message sets successCount to 0, otherwise it equals
     * total, e.g. 12 rows with no message log 12 of 12.
     */
    private void addLog(int total, AbstractLogRecord logRecord) {
        int successCount = 0;
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        }
        configLog.afterWriteLog(total, successCount, logRecord);
    }

    /***
     * 元数据导出处理方法
     */
    private void metadataPacket(String pageId, ListSelectedRow selectedPacket) {
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        // The app ids are read as a JSON list from the parent page's cache under selectappids;
        // their count is the total logged below.
        String selectAppIds = parentView.getPageCache().get("selectappids");
        List<String> selectAppList = SerializationUtils.fromJsonString(selectAppIds, List.class);
        BizAppExportHandle bizAppExportHandle = new BizAppExportHandle(parentView, getAddPacketProgress());
        LogRecordBuilder message = new LogRecordBuilder();
        try {
            bizAppExportHandle.exportMetadataByCloud(selectedPacket, selectAppList);
        } catch (Exception e) {
            String err = String.format(ResManager.loadKDString("导出应用出现错误，任务已失败，请关闭页面重试。失败原因：%s",
                    "AddDataPacketTask_1", "sys-ricc-common", new Object[]{}), e.getMessage());
            message.append(err, e);
            getAddPacketProgress().fail(SerializationUtils.toJsonString(message));
        }
        // The end time and log are written whether or not the export threw, and addLog runs here
        // regardless of packMode.
        message.setEndTime(System.currentTimeMillis());
        addLog(selectAppList.size(), message);
        getAddPacketProgress().complete();
    }

    /**
     * Created on first use and reused, so every feedback call in this task shares one custData
     * map.
     */
    public AddPacketProgress getAddPacketProgress() {
        if (addPacketProgress == null) {
            addPacketProgress = new AddPacketProgress(taskId);
        }
        return addPacketProgress;
    }
}
