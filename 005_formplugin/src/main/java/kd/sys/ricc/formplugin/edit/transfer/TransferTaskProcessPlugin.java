/*
 * Form plugin for a packet-transfer progress dialog. It builds a scheduled job that runs the
 * transfer, passing the form's custom parameters plus the selected rows and the transfer type.
 * When job details arrive, it reads the total and completed subpacket counts from the job's JSON
 * data. It shows a success notice only when the job is COMPLETED, the type is "transfer" and the
 * two counts are equal and non-zero.
 */
package kd.sys.ricc.formplugin.edit.transfer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.formplugin.CommonPacketProgressFormPlugin;

public class TransferTaskProcessPlugin extends CommonPacketProgressFormPlugin {

    private static final String TRANSFER_TYPE = "transferType";
    public static final String TOTAL = "total";
    public static final String COMPLETESDP = "completesdp";

    @Override
    public JobFormInfo buildJobFormInfo() {
        // If the parameter check fails, no job info is built and null is returned.
        if (!checkCustParams()) {
            return null;
        }
        // Copies the custom parameters into a new map so the added keys do not alter the form's
        // own parameter map.
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        params.put(CUSTPARAM_SELECTROWS, getSelectRowsStr());
        params.put(TRANSFER_TYPE, getView().getFormShowParameter().getCustomParam(TRANSFER_TYPE));
        return ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("传输传输包","TransferTaskProcessPlugin_0", "sys-ricc-formplugin", new Object[0]),
                    "kd.sys.ricc.common.schedule.transfer.TransferDataPacketTask","kd.sys.ricc.common.schedule.transfer.TransferTaskClick",getView(), params);
    }

    @Override
    public void showDetails(TaskInfo taskInfo) {
        super.showDetails(taskInfo);

        String strData = taskInfo.getData();
        // With no data, only the base class's details are shown.
        if (StringUtils.isBlank(strData)) {
            return;
        }

        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
        // A missing key counts as 0; values are parsed from their text, so a value that is not an
        // integer string throws NumberFormatException.
        int totalCount = data.containsKey(TOTAL) ? Integer.parseInt(data.get(TOTAL).toString()) : 0;
        int completeSdpCount = data.containsKey(COMPLETESDP) ? Integer.parseInt(data.get(COMPLETESDP).toString()) : 0;

        String status = taskInfo.getStatus();
        String transferType = (String)getView().getFormShowParameter().getCustomParam(TRANSFER_TYPE);
        // For example, total 5 with 5 completed is the end, while 0 of 0 is not, since a completed
        // count of 0 never counts as done.
        boolean isEnd = (completeSdpCount != 0) && (totalCount == completeSdpCount);
        if (StringUtils.equals(status, "COMPLETED") && "transfer".equals(transferType) && isEnd) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("在线传输成功，请在目标数据中心【实施配置中心】-【传输管理】-【传输包管理】中进行同步操作完成配置迁移", "TransferTaskProcessPlugin_1", "sys-ricc-formplugin", new Object[]{}), 15000);

        }
    }

}
