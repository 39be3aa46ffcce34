/*
 * Client-side click handler for the sync task. While the task runs it opens the
 * ricc_bdsync_progress modal once, in the parent view or else the main view. After the task ends
 * it shows the failure reason, opens the sync log whose id the task reported under "logId", or
 * reports success and removes the task from the client.
 */
package kd.sys.ricc.common.schedule;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.sys.ricc.common.util.ScheduleUtil;

public class BdSyncTaskClick extends AbstractProgressTaskClick {

    private static final String FAIL_MSG = "failmessage";

    /**
     * 显示进度条界面
     */
    @Override
    public void showProgress() {
        // Guards against opening a second progress form on repeated clicks; the new form's page id
        // is stored for that check.
        if (!this.isExistProgressForm()) {
            IFormView view = this.getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = this.getFormShowParameter("ricc_bdsync_progress");
                view.showForm(showParameter);
                this.setProgressPageId(showParameter.getPageId());
            } else {
                this.getMainView().showMessage(ResManager.loadKDString("启动数据同步任务的界面已关闭，无法再打开数据同步进度界面",
                    "BdSyncTaskClick_0", "sys-ricc-common"));
            }
        }
    }

    /**
     * 显示同步结果：失败时提示原因，有日志标识时打开数据同步日志，否则提示同步成功
     */
    @Override
    public void complete(TaskInfo taskInfo) {
        // Each result is shown in the parent view, or in the main view when no parent is
        // available.
        IFormView view = this.getShowFormView();
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // A failed task always ends with a failure message, even when the reason is blank.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                view.showMessage(taskInfo.getFailureReason());
            } else {
                view.showMessage(ResManager.loadKDString("数据同步失败", "BdSyncTaskClick_2", "sys-ricc-common"));
            }
            return;
        } else if (taskData != null && taskData.containsKey("logId")) {
            // The stored value must be a Long for this cast to succeed.
            long logId = (Long)taskData.get("logId");
            if (StringUtils.isNotBlank(logId)) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("ricc_bdsync_log");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setPkId(logId);
                StyleCss style = new StyleCss();
                style.setWidth("1200");
                style.setHeight("800");
                showParameter.getOpenStyle().setInlineStyleCss(style);
                view.showForm(showParameter);
                return;
            }
        }
        // 否则提示同步成功
        view.showMessage(ResManager.loadKDString("数据同步成功，请到目标环境进行查看确认", "BdSyncTaskClick_1",
            "sys-ricc-common"));
        // Only the success path removes the task from the client; the failure and log branches
        // return earlier and keep it.
        TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
    }

}
