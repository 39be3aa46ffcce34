/*
 * Blocks the calling thread until a scheduler task ends, polling ScheduleServiceHelper.queryTask
 * and passing each changed TaskInfo to a TaskIf callback. The handler keeps the last seen
 * TaskInfo; a poll whose progress differs from it replaces it and restarts the stall timer. A
 * failed task, a stall longer than the timeout while progress control is on, or repeated
 * interrupts end the wait with RiccBizException; a successful end returns normally after one last
 * callback.
 */
package kd.sys.ricc.common.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 同步等待执行任务并获取结果的工具类
 */
public class TaskHandler {

    private static final Log logger = LogFactory.getLog(TaskHandler.class);
    //默认超时时间（5分钟）
    private static final long DEFAULT_TIMEOUT = 300000L;
    //任务名称
    private String taskName;
    //任务id
    private String taskId;
    //任务信息
    private TaskInfo taskInfo;

    /**
     * May be null; getTaskIf then substitutes a no-op callback.
     */
    private TaskIf taskIf;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }


    /**
     * taskInfo must be non-null because its id is read here; it also seeds the baseline progress
     * that wait2End compares each poll against.
     */
    public TaskHandler(String taskName, TaskInfo taskInfo, TaskIf taskIf) {
        this.taskName = taskName;
        this.taskId = taskInfo.getId();
        this.taskInfo = taskInfo;
        this.taskIf = taskIf;
    }

    public TaskHandler(String taskName, String taskId, TaskIf taskIf) {
        this(taskName, ScheduleServiceHelper.queryTask(taskId), taskIf);
        // The id passed in overrides the one read from the queried TaskInfo.
        this.taskId = taskId;
    }

    public TaskHandler(String taskId, TaskIf taskIf) {
        this(getDefaultName(taskId), taskId, taskIf);
    }

    /**
     * Runs inside the two-argument constructor chain, so element 1 of the stack trace is this
     * method and element 3 is the code that created the handler; the name becomes that caller's
     * class.method.taskId, falling back to taskId:<id> when the trace is too short or element 1
     * belongs to another class.
     */
    private static String getDefaultName(String taskId) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        if (elements.length > 4) {
            StackTraceElement currentMethod = elements[1];
            if (TaskHandler.class.getName().equals(currentMethod.getClassName())) {
                return elements[3].getClassName() + "." + elements[3].getMethodName() + "." + taskId;
            }
        }
        return "taskId:" + taskId;
    }


    public void wait2End() {
        wait2End(true, DEFAULT_TIMEOUT);
    }

    public void wait2End(boolean progressCtrl) {
        wait2End(progressCtrl, DEFAULT_TIMEOUT);
    }

    public TaskIf getTaskIf() {
        return taskIf != null ? taskIf : new TaskIf() {};
    }

    public void setTaskIf(TaskIf taskIf) {
        this.taskIf = taskIf;
    }

    //同步等待任务执行完毕，如果通过progressCtrl参数，开启进度检测功能，那么在[timeout]时间内进度长时间没有变化则直接任务失败
    public void wait2End(boolean progressCtrl, long timeout) {
        //初始等待时间0.5秒
        int sleepSecond = 500;
        // startTime marks the last observed progress change, not the start of the wait.
        long startTime = System.currentTimeMillis();
        byte interruptedCount = 0;
        TaskInfo taskInfo = null;
        // Sleeps start at 500 ms, and each next interval comes from
        // ScheduleUtil.getDynamicSleepSecond with 5000 as its second argument.
        while (true) {
            taskInfo = ScheduleServiceHelper.queryTask(this.getTaskId());
            if (taskInfo.isTaskEnd()) {
                //任务失败，抛异常
                if (taskInfo.isFailure()) {
                    logger.info(getTaskName() + "调度任务执行失败：" + taskInfo.getFailureReason());
                    throw new RiccBizException(String.format(ResManager.loadKDString("任务[%1$s]执行失败：%2$s",
                            "TaskHandler_10", "sys-ricc-common", new Object[0]), this.getTaskName(), taskInfo.getFailureReason()));
                }
                //成功则返回
                this.setTaskInfo(taskInfo);
                // Success passes the final TaskInfo to the callback even when its progress did not
                // change since the last poll.
                this.getTaskIf().ifUpdate(this.getTaskInfo());
                logger.info(getTaskName() + "调度任务结束");
                return;
            }
            //进度未更新并且长时间未更新直接任务失败
            if (taskInfo.getProgress() == this.getTaskInfo().getProgress()) {
                // With progressCtrl false there is no time limit and the loop runs until the task
                // ends.
                if (progressCtrl && (System.currentTimeMillis() - startTime > timeout)) {
                    if ("SCHEDULED".equals(taskInfo.getStatus())) {
                        //计划状态代表没有开始执行，看看调度任务是否挂了
                        throw new RiccBizException(String.format(ResManager.loadKDString("%s任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转",
                                "TaskHandler_7", "sys-ricc-common", new Object[0]), this.getTaskName()));
                    }
                    throw new RiccBizException(String.format(ResManager.loadKDString("%1$s任务进度已长时间无进展，目前进度: %2$d, 目前状态：%3$s",
                            "TaskHandler_8", "sys-ricc-common", new Object[0]), this.getTaskName(), taskInfo.getProgress(), taskInfo.getStatus()));
                }
            } else {
                //进度更新了记录最新进度和时间
                startTime = System.currentTimeMillis();
                this.setTaskInfo(taskInfo);
                this.getTaskIf().ifUpdate(this.getTaskInfo());
            }
            try {
                //睡眠等待任务执行
                Thread.sleep(sleepSecond);
            } catch (InterruptedException e) {
                //超过三次被中断直接异常
                if (interruptedCount++ > 3) {
                    // The post-increment compares the old count, so four interrupts are tolerated
                    // and the fifth, seen with count 4, throws.
                    throw new RiccBizException(String.format(ResManager.loadKDString("%1$s任务已经被多次中断，无法继续执行，请稍后重试 %2$s",
                            "TaskHandler_9", "sys-ricc-common", new Object[0]), this.getTaskName(),
                            CommonUtil.getExceptionDetailInfo(e)));
                }
            }
            //动态休眠时间，越来越大
            sleepSecond = ScheduleUtil.getDynamicSleepSecond(sleepSecond, 5000);
        }
    }
}
