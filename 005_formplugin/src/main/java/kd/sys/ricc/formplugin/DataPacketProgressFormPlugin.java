/*
 * Supplies the job for the packet progress dialog. It copies the form's custom parameters and adds
 * the normalized selected rows and the page id. It then builds a "sync transfer packet" job that
 * runs SyncDataPacketTask with SyncTaskClick.
 */
package kd.sys.ricc.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.common.util.ScheduleUtil;

/**
 * 数据包进度条
 */
@SuppressWarnings("unused")
public class DataPacketProgressFormPlugin extends CommonPacketProgressFormPlugin {

    @Override
    public JobFormInfo buildJobFormInfo() {
        // No job is built without selected rows, and checkCustParams has already notified the
        // user.
        if (!this.checkCustParams())
            return null;
        Map<String, Object> params = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        params.put(CommonPacketProgressFormPlugin.CUSTPARAM_SELECTROWS, this.getSelectRowsStr());
        params.put("pageId", this.getView().getPageId());
        return ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("同步传输包", "DataPacketProgressFormPlugin_0", "sys-ricc-formplugin", new Object[0]),
                "kd.sys.ricc.common.schedule.sync.SyncDataPacketTask", "kd.sys.ricc.common.schedule.sync.SyncTaskClick", this.getView(), params);
    }
}
