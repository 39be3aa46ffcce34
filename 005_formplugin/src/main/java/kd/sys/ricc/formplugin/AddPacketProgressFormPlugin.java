/*
 * Tracks adding data to a transfer package as a background task. buildJobFormInfo validates the
 * formId and parentPageId custom params and copies all custom params. It adds the request context,
 * page id and ADD_DIRECTLY pack mode, and ScheduleUtil then builds the job for AddDataPacketTask.
 * While the task runs, showDetails copies the total and complete counts from the task's custom
 * data into labels. At the end, showComplete shows the failure reason for a FAILED status, an
 * error for a true fail flag with a message, or the success panel.
 */
package kd.sys.ricc.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.util.ScheduleUtil;

/**
 * 添加到传输包进度条插件
 */
public class AddPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {

    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_CURRENTROW = "currentrow";
    private static final String LABEL_SUCCESSALL = "successall";
    private static final String PANEL_SUCCESSS = "successpanel";
    private static final String PANEL_SYNC = "addpanel";
    private static final String PANEL_FALI = "failedpanel";


    @Override
    public void showDetails(TaskInfo taskInfo) {
        // Empty custom data leaves the labels unchanged.
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
        if (data.size() <= 0) {
            return;
        }
        // A missing key counts as 0. Values are parsed from their text, so a non-numeric value
        // throws NumberFormatException.
        int totalCount = data.containsKey(KEY_TOTAL) ? Integer.parseInt(data.get(KEY_TOTAL).toString()) : 0;
        int completeCount = data.containsKey(KEY_COMPLETE) ? Integer.parseInt(data.get(KEY_COMPLETE).toString()) : 0;

        Label totalLabel = (Label) getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(totalCount));
        Label completeLabel = (Label) getControl(KEY_COMPLETE);
        completeLabel.setText(String.valueOf(completeCount));
        Label currentrowLabel = (Label) getControl(KEY_CURRENTROW);
        // 当前行不超过总数，防止进度显示对不上
        int currentrowCount = completeCount + 1;
        if (currentrowCount > totalCount) {
            currentrowCount = totalCount;
        }
        currentrowLabel.setText(String.valueOf(currentrowCount));
        // Also true when both counts are 0 because the keys are missing.
        if (totalCount == completeCount) {
            Label titleLabel = (Label) getControl("title");
            titleLabel.setText(taskInfo.getDesc());
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                getView().showMessage(taskInfo.getFailureReason());
            }
            getView().close();
            this.stopBar();
        } else {
            if (taskData.containsKey("fail")) {
                // A fail flag stops here only when it is true and the message is non-blank;
                // otherwise execution continues to the success display.
                boolean fail = (boolean) taskData.get("fail");
                String failmessage = (String) taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    getView().showErrMessage(failmessage, ResManager.loadKDString("添加到传输包报错",
                            "AddPacketProgressFormPlugin_0", "sys-ricc-formplugin", new Object[]{}));
                    Label titleLabel = (Label)getControl("title");
                    titleLabel.setText(ResManager.loadKDString("添加到传输包出现错误，任务已失败，请关闭页面后重试。",
                            "AddPacketProgressFormPlugin_1", "sys-ricc-formplugin", new Object[]{}));
                    this.stopBar();
                    return;
                }
            }
        }
        Label success = (Label) getControl(LABEL_SUCCESSALL);
        // String concatenation prints the stored value without parsing it.
        success.setText(taskData.get(KEY_COMPLETE) + "");
        getView().setVisible(true, PANEL_SUCCESSS);
        getView().setVisible(false, PANEL_SYNC, PANEL_FALI);
        Map<String, Object> notHidden = new HashMap<>(1);
        notHidden.put("gr", 1);
        getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
        e.setProgress(100);
        this.stopBar();
        // Removes the entry under getCurrentAppCacheKey from the app cache once the success
        // display is shown.
        this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
    }


    /**
     * 构造后台任务所需的任务信息
     * @return JobFormInfo 任务信息
     */
    @Override
    public JobFormInfo buildJobFormInfo() {
        if (!this.checkCustParams()) {
            return null;
        }
        Map<String, Object> allParam = getView().getFormShowParameter().getCustomParams();
        // 私有参数
        Map<String, Object> params = new HashMap<>(allParam);
        // 必须参数
        params.put("requestcontext", RequestContext.get());
        params.put("pageId", getView().getPageId());
        params.put("packmode", PackMode.ADD_DIRECTLY.getValue());

        // Task and click classes are passed by name, together with the view and the parameters.
        return ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("添加到传输包", "AddPacketProgressFormPlugin_2",
                        "sys-ricc-formplugin", new Object[]{}),
                "kd.sys.ricc.common.schedule.addpacket.AddDataPacketTask",
                "kd.sys.ricc.common.schedule.addpacket.AddTaskClick",
                getView(),
                params);
    }


    private boolean checkCustParams() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // Both params must be non-null; otherwise an error notification is shown and returning
        // false makes buildJobFormInfo return null, so nothing is dispatched.
        if (map.get("formId") != null && map.get("parentPageId") != null) {
            return true;
        }
        getView().showErrorNotification(ResManager.loadKDString("参数异常，请重新打开表单!",
                "AddPacketProgressFormPlugin_3", "sys-ricc-formplugin", new Object[]{}));
        return false;
    }

}
