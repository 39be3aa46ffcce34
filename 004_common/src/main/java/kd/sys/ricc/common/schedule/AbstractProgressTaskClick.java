/*
 * Handles a click on a scheduled task's client entry: after the base click it looks up the task,
 * and hands a running task to showProgress and a finished one to complete. Subclasses supply those
 * two steps, using getFormShowParameter for a modal form that carries the job form info and task
 * id, and getShowFormView for the view to open it in. When the parent page differs from the main
 * page, the main view also sends a form action to the parent after either branch.
 */
package kd.sys.ricc.common.schedule;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * 任务客户端打开进度界面实现基类
 */
public abstract class AbstractProgressTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        // When queryTask finds no task, the click does nothing beyond the base click: no form, no
        // message and no form action.
        if (taskInfo != null) {
            if (!taskInfo.isTaskEnd()) {
                showProgress();
            } else {
                this.complete(taskInfo);
            }
            IFormView view = this.getParentView();
            // 父页面与主页面标识不同时，再向父页面发送一次表单动作
            if (view != null && !StringUtils.equals(this.getMainView().getPageId(), view.getPageId())) {
                this.getMainView().sendFormAction(view);
            }
        }
    }

    /**
     * Builds a modal form in app "ricc". The job form params are copied flat into the custom
     * params, and the whole JobFormInfo is also stored as JSON, so the opened form can read
     * either. The task id is written last, so it replaces any "ricc_taskid" entry that came from
     * the job params.
     */
    public FormShowParameter getFormShowParameter(String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setAppId("ricc");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            // 设置自定义数据
            showParameter.getCustomParams().putAll(this.getJobFormInfo().getParams());
            showParameter.getCustomParams().put("ricc_jobforminfo",
                SerializationUtils.toJsonString(jobFormInfo));
        }
        // 任务标识
        showParameter.getCustomParams().put("ricc_taskid", this.getTaskId());

        return showParameter;
    }

    /**
     * 获取要显示进度界面的视图
     * 
     * @return 父视图，不存在时返回主视图
     */
    public IFormView getShowFormView() {
        // The parent view can be null, for example when the page that started the task has closed.
        // In that case the main view is used instead.
        IFormView view = this.getParentView();
        if (view == null) {
            view = this.getMainView();
        }
        return view;
    }

    /**
     * 任务执行中状态打开进度条界面的实现
     */
    public abstract void showProgress();

    /**
     * 任务执行结束回调方法
     * 
     * @param taskInfo 调度任务
     */
    public abstract void complete(TaskInfo taskInfo);

}
