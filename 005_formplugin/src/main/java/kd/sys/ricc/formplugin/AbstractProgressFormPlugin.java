/*
 * Runs a background schedule task behind a progress bar and polls it until it ends. The bar's
 * timer is started in afterBindData, and each timer tick arrives in onProgress. The first tick
 * with no task id dispatches the job that the subclass builds. Later ticks query the task and
 * either show its progress or pass it to complete, which needs two end ticks before showComplete
 * runs. State lives in page cache keys isstart, isfinished, ricc_taskid and ricc_jobforminfo, and
 * custom params of the same name override the last two. Closing a running task asks whether to
 * move it to the background.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 进度条抽象类
 */
public abstract class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Key of the progress bar control used by every method that starts, stops or listens to the
     * bar.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";
    /**
     * Instance flag set by closeForm before closing, so that beforeClosed takes the notify branch
     * instead of asking for confirmation.
     */
    private boolean canClose = false;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The timer starts before the task lookup, so onProgress ticks arrive even when no task
        // has been dispatched yet.
        startBar();
        String taskId = getTaskId();
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // A task reporting 100 or more is shown as 90, so the bar fills only when showComplete
            // sets it; for example, 100 becomes 90 and 45 stays 45.
            if (progress >= 100) {
                progress = 90;
            }
            ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            this.showDetails(taskInfo);
        }
    }

    /**
     * 任务执行过程中交互
     */
    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getTaskId();
        // The flag is read before setStart marks the page. Only the first tick can dispatch, and
        // later ticks without a task id (for example, after buildJobFormInfo returned null) just
        // return.
        boolean start = isStart();
        setStart();
        // 点击进度条的开始按钮
        if (!start && StringUtils.isBlank(taskId)) {
            dispatchTask();
            return;
        }
        // 不是后台任务(任务还没开始)，不往下走
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // 后台任务开始执行
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // 任务结束
        if (taskInfo.isTaskEnd()) {
            // The end of the task is handed to complete, which decides between a final refresh and
            // showComplete.
            this.complete(taskInfo, e);
            return;
        }
        // 任务中
        // 进度设置，谨防sub端进度比前端显示进度还长，导致无故进度条满了(划重点)。
        int progress = taskInfo.getProgress();
        if (progress >= 100) {
            progress = 90;
        }
        e.setProgress(progress);
        this.showDetails(taskInfo);
    }

    /**
     * Called from afterBindData, from every running tick and from the first end tick in complete,
     * so it must tolerate repeated calls.
     */
    public abstract void showDetails(TaskInfo taskInfo);

    /**
     * 任务执行完提交给源进度条最后的操作
     */
    public void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The flag is read before it is set, so the first end tick shows 99 and details to keep
        // the timer polling, and the second end tick calls showComplete.
        boolean isFinished = isFinished();
        setFinished();
        // 第二次进入时显示完成结果
        if (isFinished) {
            this.showComplete(taskInfo, e);
            return;
        }
        // 可继续刷新任务进度
        e.setProgress(99);
        showDetails(taskInfo);
    }

    /**
     * Called once per page, on the second tick after the task ends; it is expected to stop the bar
     * and set the final progress.
     */
    public abstract void showComplete(TaskInfo taskInfo, ProgressEvent e);

    /**
     * 获得后台任务所需的jobFormInfo
     * @return jobFormInfo
     */
    private JobFormInfo getJobFormInfo() {
        // A custom param passed when the form was opened takes precedence over the page cache.
        // Blank JSON yields null.
        String json;
        if (getView().getFormShowParameter().getCustomParams().containsKey("ricc_jobforminfo")) {
            json = (String) getView().getFormShowParameter().getCustomParam("ricc_jobforminfo");
        } else {
            json = getPageCache().get("ricc_jobforminfo");
        }
        if (StringUtils.isBlank(json)) {
            return null;
        }
        return SerializationUtils.fromJsonString(json, JobFormInfo.class);
    }

    /**
     * 放置后台任务所需的jobFormInfo
     * @param jobFormInfo 任务信息
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        // Null clears the cached entry instead of storing the JSON text of null.
        if (jobFormInfo == null) {
            getPageCache().remove("ricc_jobforminfo");
            return;
        }
        String json = SerializationUtils.toJsonString(jobFormInfo);
        getPageCache().put("ricc_jobforminfo", json);
    }

    /**
     * 构造后台任务所需的任务信息
     * @return JobFormInfo 任务信息
     */
    public abstract JobFormInfo buildJobFormInfo();

    /**
     * 暂停参数
     */
    public boolean isSuspending() {
        // Reads the page cache under getCurrentAppCacheKey; only a value that parses as true
        // counts as suspending, and blank or missing means false.
        String suspending = this.getPageCache().get(this.getCurrentAppCacheKey());
        if (StringUtils.isBlank(suspending)) {
            return false;
        }
        return Boolean.parseBoolean(suspending);
    }

    public String getTaskId() {
        // A task id passed in custom params wins, which lets a reopened form resume polling an
        // existing task.
        if (getView().getFormShowParameter().getCustomParams().containsKey("ricc_taskid")) {
            return (String) getView().getFormShowParameter().getCustomParam("ricc_taskid");
        }
        return getPageCache().get("ricc_taskid");
    }

    private void putTaskId(String taskId) {
        getPageCache().put("ricc_taskid", taskId);
    }

    public boolean isStart() {
        // Missing or blank means the bar has never ticked.
        String start = getPageCache().get("isstart");
        return !StringUtils.isBlank(start) && Boolean.parseBoolean(start);
    }

    public void setStart() {
        getPageCache().put("isstart", String.valueOf(true));
    }

    public boolean isFinished() {
        String finished = getPageCache().get("isfinished");
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    public void setFinished() {
        getPageCache().put("isfinished", String.valueOf(true));
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin routes each bar tick to onProgress.
        ProgressBar progressbar = (ProgressBar) getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    /**
     * When the task has not started or is suspending, the close is always cancelled. When it has
     * started but no task id exists, the close proceeds. With a task id and the task unfinished,
     * the user is asked for confirmation, the timer is stopped and the close is cancelled.
     * Otherwise notifyBeforeClosed runs and the close proceeds.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 任务已开始且未暂停时才处理关闭，否则拦截关闭
        if (isStart() && !isSuspending()) {
            // 非自定义控制窗口关闭，并且任务没有完成
            if (!isCanClose() && !this.isFinished()) {
                // 未开始的后台任务直接退出，不作任何处理
                if (!StringUtils.isNotBlank(getTaskId())) {
                    return;
                }
                // 调度提示保存
                String msgtext = String.format(ResManager.loadKDString(
                    "确认要把当前任务转为后台执行？转为后台执行后，可以再次通过右下角的后台运行进度球再次打开。%s",
                    "AbstractProgressFormPlugin_0",
                    "sys-ricc-formplugin", new Object[0]), getExtCloseConfirmMsg());
                // 显示确认对话框
                getView().showConfirm(
                    msgtext,
                    MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("CLOSE_CONFIRMED", this));
                // 停止定时器
                this.stopBar();
                // 拦截原界面退出
                e.setCancel(true);
                return;
            }
            // Reached when closeForm allowed the close or the task is finished.
            this.notifyBeforeClosed(this.getView());
        } else {
            e.setCancel(true);
        }
    }

    /**
     * Appended to the confirmation text through its %s placeholder; subclasses may override it.
     */
    public String getExtCloseConfirmMsg() {
        return ResManager.loadKDString("如右下角没有出现进度球，可前往【实施配置中心】->【基础配置中心】->日志管理 点击编号超链接查看。", "AbstractProgressFormPlugin_1", "sys-ricc-formplugin", new Object[0]);
    }

    /**
     * Empty hook for subclasses, called just before an allowed close.
     */
    public void notifyBeforeClosed(IFormView view) {
    }

    /**
     * 点击了确认按钮回调此函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes result moves the task to the background; any other result restarts the timer
        // that beforeClosed stopped.
        if (event.getResult() == MessageBoxResult.Yes) {
            // 退后台
            toBackground();
        } else {
            // 启动定时器
            ProgressBar bar = (ProgressBar) getControl(KEY_PROGRESSBAR);
            bar.start();
        }
    }

    private void startBar() {
        ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    public void stopBar() {
        ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }




    /////////////////////////////调度部分///////////////////////////////////////////


    private void closeForm() {
        // Set before close so that beforeClosed lets this close through without showing the dialog
        // again.
        setCanClose(true);
        // Detaches the task from this progress page by setting its page id to an empty string.
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        getView().close();
    }

    /**
     * 创建后台进度
     */
    private void dispatchTask() {
        // 构造 jobFormInfo
        JobFormInfo jobFormInfo = buildJobFormInfo();
        // Because isstart is already set, a null here means later ticks return without dispatching
        // again.
        if (jobFormInfo == null) {
            return;
        }
        // 提交 jobFormInfo
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 记录taskId
        this.putTaskId(taskId);
        // 记录jobInfo
        this.putJobFormInfo(jobFormInfo);
    }

    /**
     * 获取私有appCache
     * @return IAppCache
     */
    public IAppCache getCurrentAppCache() {
        // Uses the app cache of the application that owns the ricc_datapacket entity.
        return AppCache.get(EntityMetadataCache.getDataEntityType("ricc_datapacket").getAppId());
    }

    public String getCurrentAppCacheKey() {
        // For example, AddPacketProgressFormPlugin gives
        // AddPacketProgressFormPlugin_SUSPEND_ricc_datapacket.
        return getTaskName() + "_SUSPEND_" + "ricc_datapacket";
    }

    private void toBackground() {
        // 关闭当前界面
        closeForm();
        // 无taskId
        String taskId = getTaskId();
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        // taskInfo
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Adds the task only if the client proxy does not already list it, which avoids
        // registering it twice.
        if (!TaskClientProxy.isExistTask(taskId)) {
            JobFormInfo jobFormInfo = getJobFormInfo();
            if (jobFormInfo != null) {
                // 添加到后台运行中心列表
                TaskClientProxy.addTask(getView(), Objects.requireNonNull(jobFormInfo), taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                // 启动监听和提交功能
                ThreadPools.executeOnce(getTaskName() + "-background-monitor", subscriber);
            }
        }
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public String getTaskName() {
        // The simple name of the runtime subclass, so each subclass gets its own cache key and
        // thread name.
        return this.getClass().getSimpleName();
    }
}
