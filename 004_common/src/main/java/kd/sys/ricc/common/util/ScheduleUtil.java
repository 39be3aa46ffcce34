/*
 * Builds realtime schedule jobs that run as the current user and reports progress for them through
 * AddPacketProgress. buildJobFormInfo wraps the JobInfo from getJobInfo, taking the route app and
 * custom params from the form view when one is given. Every progress helper returns at once on a
 * null tracker, so callers can pass one unconditionally. getTaskCustData reads a task's JSON data
 * back as a map, and getDynamicSleepSecond grows a polling interval.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;

public class ScheduleUtil {

    private ScheduleUtil() {
        // Throwing also stops reflection from creating an instance.
        throw new IllegalStateException("Utility class");
    }

    /**
     * 获取实时任务信息
     * 
     * @param jobName    任务名称
     * @param taskClassName 任务类名
     * @param clickClassName 点击处理类名
     * @param view       当前表单视图
     * @param params     任务参数
     * @return           任务表单信息
     */
    public static JobFormInfo buildJobFormInfo(String jobName, String taskClassName, String clickClassName, IFormView view,
                                               Map<String, Object> params) {
        // view may be null: then the job gets no route app id, no parent page id and no extra
        // params.
        JobInfo jobInfo = getJobInfo(jobName, taskClassName, view, params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // 点击处理类
        jobFormInfo.setClickClassName(clickClassName);
        // 是否后台运行
        jobFormInfo.setCanBackground(true);

        // 父页面编号
        if (view != null) {
            // 当前页面编号
            jobFormInfo.setParentPageId(view.getPageId());

            FormShowParameter showParams = view.getFormShowParameter();
            // 当前页面的父页面编号
            jobFormInfo.setParentPageId(showParams.getParentPageId());
            // 传递单据自定义参数
            jobFormInfo.getParams().putAll(showParams.getCustomParams());
        }

        return jobFormInfo;
    }

    /**
     * 获取任务信息
     * 
     * @param jobName   任务名称
     * @param taskClassName 任务类名
     * @param view      当前表单视图
     * @param params    任务参数
     * @return          任务信息
     */
    private static JobInfo getJobInfo(String jobName, String taskClassName, IFormView view, Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        // 任务名称
        jobInfo.setName(ResManager.loadKDString(jobName, "bos-ricc-common-job", "sys-ricc-common", new Object[0]));
        // 任务类型：实时任务
        jobInfo.setJobType(JobType.REALTIME);
        // 任务执行时以该用户身份执行
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 运行用户组织
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        // 运行用户语言
        jobInfo.setRunByLang(Lang.get());
        // 任务类名
        jobInfo.setTaskClassname(taskClassName);
        // 设置定时任务参数
        jobInfo.setParams(params);

        // 设置任务路由的应用
        if (view != null) {
            String routeAppId = view.getFormShowParameter().getServiceAppId();
            jobInfo.setAppId(routeAppId);
        }
        return jobInfo;
    }

    /**
     * 获取任务自定义参数
     * @param taskInfo 任务信息
     * @return 自定义参数
     */
    public static Map<String,Object> getTaskCustData(TaskInfo taskInfo){
        String strData = taskInfo.getData();
        // A null or blank data string gives a new empty map rather than null.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
    }

    /**
     * 获取任务自定义参数
     * @param taskId 定时任务Id
     * @return 自定义参数
     */
    public static Map<String,Object> getTaskCustData(String taskId){
        // Looks the task up by id and delegates to the overload above.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        return getTaskCustData(taskInfo);
    }

    /**
     * 反馈任务进度
     * @param addPacketProgress 任务进度管理类
     * @param logger 日志
     * @param desc 说明文本
     */
    public static void buildAddPacketProgressDesc(AddPacketProgress addPacketProgress, Log logger, String desc){
        if (addPacketProgress == null) {
            return;
        }
        // The tracker is updated before logging; a null logger only skips the log line.
        addPacketProgress.feedbackProgress(desc);
        if (logger != null) {
            logger.info(desc);
        }
    }

    /**
     * 定时任务进度反馈
     *
     * @param addPacketProgress 任务进度管理类
     * @param total  数量
     * @param complete 完成数量
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int total, int complete) {
        if (addPacketProgress == null) {
            return;
        }
        // The final count is always reported, so the bar reaches the end whatever the throttling
        // below would skip.
        if (total == complete) {
            addPacketProgress.feedbackProgress(total, complete);
            return;
        }

        // Reports are throttled by size: total 5000 reports at complete 100, 200 and so on; total
        // 500 at 10, 20 and so on; totals of 10 or fewer report on every call.
        if (total >= 1000) {
            if (complete % 100 == 0) {
                addPacketProgress.feedbackProgress(total, complete);
            }
        } else if (total > 10 && total < 1000) {
            if (complete % 10 == 0) {
                addPacketProgress.feedbackProgress(total, complete);
            }
        } else {
            addPacketProgress.feedbackProgress(total, complete);
        }
    }

    /**
     * 定时任务完成
     *
     * @param addPacketProgress 任务进度管理类
     */
    public static void addPacketProgressComplete(AddPacketProgress addPacketProgress) {
        if (addPacketProgress == null) {
            return;
        }
        addPacketProgress.complete();
    }

    /**
     * 定时任务进度反馈
     *
     * @param addPacketProgress 任务进度管理类
     * @param progress 进度
     * @param desc 进度描述
     * @param custData 自定义数据
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int progress, String desc, Map<String, Object> custData) {
        if (addPacketProgress == null) {
            return;
        }
        // Progress value, text and custom data are forwarded unchanged.
        addPacketProgress.feedbackProgress(progress, desc, custData);
    }

    /**
     * 根据当前等待时间和最大等待时间动态计算下一次等待时间 按1.3倍增加
     * @param beginSecond 当前等待时间
     * @param maxSecond 最大等待时间
     * @return 下一次等待时间
     */
    public static int getDynamicSleepSecond(int beginSecond, int maxSecond) {
        // At or above the cap the cap is returned; below it the value grows by 13/10 with integer
        // division, for example 10 becomes 13 and 20 becomes 26.
        if (beginSecond >= maxSecond) {
            return maxSecond;
        } else {
            // 整数运算乘以1.3
            return beginSecond * 13/10;
        }
    }
}
