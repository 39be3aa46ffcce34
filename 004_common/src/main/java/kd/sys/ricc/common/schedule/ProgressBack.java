/*
 * Wraps one scheduler task id and pushes progress, a description and a custom-data map to the
 * scheduler's task DAO. Each feedback method first updates the shared public fields and then sends
 * all three values, so a later call reuses whatever earlier calls left behind. Subclasses read and
 * write these fields directly, and complete() is called at the end to store the final custom data.
 */
package kd.sys.ricc.common.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;

/**
 * 提供调度服务任务向进度条反馈的操作
 */
public class ProgressBack {
    /**
     * 调度任务的id
     */
    public String taskId;
    /**
     * 调度任务进度，0~99
     */
    public int progress;
    /**
     * 调度任务描述
     */
    public String desc;
    /**
     * 调度服务中的自定义参数
     */
    public Map<String, Object> custData = new HashMap<>();

    public ProgressBack(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 向调度服务执行的反馈信息，处理的数据的总数和成功的数据的数量
     *
     * @param total    处理的数据的总数
     * @param complete 成功的数据的数量
     */
    public void feedbackProgress(int total, int complete) {
        // 计算进度，complete完成数
        calculateProgress(total, complete);
        // 调度任务反馈，反馈成功提示
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
    }

    /**
     * 向调度服务执行的反馈信息，处理的数据的总数和成功的数据的数量
     *
     * @param progress 进度[0,100]
     * @param desc     进度描述
     * @param data     自定义数据参数
     */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.desc = desc;
        if (data != null) {
            // A non-null map replaces custData outright rather than merging into it; null keeps
            // the previous map.
            this.custData = data;
        }
        // 调度任务反馈，反馈成功提示
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, this.progress, this.desc, custData);
    }

    /**
     * 更新进度文字说明
     */
    public void feedbackProgress(String desc) {
        this.desc = desc;
        // 调度任务反馈，反馈成功提示
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, this.desc, custData);
    }

    /**
     * 更新进度百分比与文字说明
     */
    public void feedbackProgress(int progress, String desc) {
        this.progress = progress;
        this.desc = desc;
        // 调度任务反馈，反馈成功提示
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, this.progress, this.desc, custData);
    }

    /**
     * 更新调度任务返回的自定义参数
     *
     * @param data 自定义数据参数
     */
    public void feedbackCustData(Map<String, Object> data) {
        if (data != null) {
            // Unlike the three-argument feedbackProgress, this merges into the existing map; a
            // null map sends nothing to the scheduler.
            this.custData.putAll(data);
            // 调度任务反馈，反馈成功提示
            ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
        }
    }

    /**
     * Records fail=true and failmessage in custData, the keys AddTaskClick.complete checks; a
     * blank message is ignored and nothing is sent.
     */
    public void fail(String failMessage) {
        if (StringUtils.isBlank(failMessage)) {
            return;
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("fail", true);
        data.put("failmessage", failMessage);
        feedbackCustData(data);
    }

    public void complete() {
        // 任务完成时确保将全部数据返回，否则有可能调度任务提示更新数据失败
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateCustomData(this.taskId, custData);
    }

    /**
     * 计算进度
     *
     * @param total    总数
     * @param complete 处理完成的数据
     */
    public void calculateProgress(int total, int complete) {
        // 计算进度
        this.progress = 0;
        // A zero total yields progress 0 instead of dividing by zero; otherwise integer division
        // truncates, e.g. 2 of 3 gives 200 / 3 = 66.
        if (total != 0) {
            this.progress = complete * 100 / total;
        }
        // Progress is held at 99 even when complete equals or exceeds total (5 of 5 gives 100,
        // stored as 99), and a negative result becomes 0.
        if (this.progress >= 100) {
            this.progress = 99;
        } else if (this.progress < 0) {
            this.progress = 0;
        }
    }
}
