/*
 * Handles the UI side of the add-to-packet task: showProgress opens the progress form at most
 * once, and complete turns the finished task's status and custom data into a message. Failure is
 * checked first from the scheduler status, then from the fail and failmessage keys set by
 * ProgressBack.fail; otherwise the total and complete counts from AddPacketProgress are shown when
 * present.
 */
package kd.sys.ricc.common.schedule.addpacket;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.common.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ScheduleUtil;

/**
 * 异步任务点击处理方法
 */
public class AddTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        // Only opens a form when none is shown yet, and stores its page id through
        // setProgressPageId.
        if (!isExistProgressForm()) {
            IFormView view = getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = getFormShowParameter("ricc_addpacketprogress");
                view.showForm(showParameter);
                this.setProgressPageId(showParameter.getPageId());
            } else {
                getMainView().showMessage(ResManager.loadKDString("启动添加传输包任务的列表界面已关闭，无法再打开添加传输包进度界面", "AddTaskClick_0",
                        "sys-ricc-common", new Object[]{}));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view = getShowFormView();
        // 获得调度任务后台执行后返回的自定义参数，这里是一个Map，可以据需转成对应对象
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        boolean fail = false;
        // A FAILED status always ends with a failure message, even when the reason is blank.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) { //失败直接提示失败原因
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                view.showMessage(taskInfo.getFailureReason());
            } else {
                view.showMessage(ResManager.loadKDString("添加到传输包报错", "AddTaskClick_1",
                        "sys-ricc-common", new Object[]{}));
            }
            return;
        } else {
            if (taskData.containsKey("fail")) {
                // The fail flag is read as a boolean; a false flag or a blank message falls
                // through to the success message below.
                fail = (boolean) taskData.get("fail");
                String failmessage = (String) taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    view.showErrMessage(failmessage, ResManager.loadKDString("添加到传输包报错", "AddTaskClick_1",
                            "sys-ricc-common", new Object[]{}));
                    return;
                }
            }
        }
        // 展示后台任务返回的处理数量
        if (taskData.containsKey("total")) {
            String total = (String) taskData.get("total");
            String complete = (String) taskData.get("complete");
            view.showMessage(ResManager.loadKDString("添加到传输包成功", "AddTaskClick_2",
                    "sys-ricc-common", new Object[]{}), String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条！",
                    "AddTaskClick_5", "sys-ricc-common", new Object[]{}), total, complete), MessageTypes.Default);
        } else {
            // When no count was ever reported, only a plain success message is shown.
            view.showMessage(ResManager.loadKDString("添加到传输包成功", "AddTaskClick_2",
                    "sys-ricc-common", new Object[]{}));
        }
    }

}
