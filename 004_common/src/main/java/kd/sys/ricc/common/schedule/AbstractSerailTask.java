/*
 * Wraps each scheduled task run so that the task keys listed under TaskSerailHelper.RICC_ONCE_KEY
 * are registered with TaskSerailHelper before the subclass's realExecute runs, and deleted after
 * it. The finally block deletes the keys even when realExecute throws, so a failed run does not
 * leave them registered. Subclasses implement realExecute, not execute.
 */
package kd.sys.ricc.common.schedule;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 任务串行化抽象基类
 */
public abstract class AbstractSerailTask extends AbstractTask {

    /**
     * 执行实际执行之前执行操作
     * 
     * @param taskParams 任务参数
     */
    private void beforeExecute(Map<String, Object> taskParams) {
        // When the parameter is absent nothing is registered. When present, its value must be a
        // List, and each element is registered as String.valueOf of itself.
        if (taskParams.containsKey(TaskSerailHelper.RICC_ONCE_KEY)) {
            @SuppressWarnings("unchecked")
            List<Object> taskKeyArray = (List<Object>)taskParams.get(TaskSerailHelper.RICC_ONCE_KEY);
            taskKeyArray.forEach(taskKey -> {
                TaskSerailHelper.putTaskKey(String.valueOf(taskKey));
            });
        }
    }

    /**
     * 执行实际任务之后执行的操作
     * 
     * @param taskParams 任务参数
     */
    private void afterExecute(Map<String, Object> taskParams) {
        // Deletes the same keys that beforeExecute registered, read again from the unchanged task
        // parameters.
        if (taskParams.containsKey(TaskSerailHelper.RICC_ONCE_KEY)) {
            @SuppressWarnings("unchecked")
            List<Object> taskKeyArray = (List<Object>)taskParams.get(TaskSerailHelper.RICC_ONCE_KEY);
            taskKeyArray.forEach(taskKey -> {
                TaskSerailHelper.taskKeyDelete(String.valueOf(taskKey));
            });
        }
    }

    /**
     * 实际执行任务
     */
    public void execute(RequestContext requestContext, Map<String, Object> taskParams) {
        try {
            // beforeExecute is inside the try. If it throws partway through the list, afterExecute
            // still tries to delete every key in the list, including keys that were never put.
            beforeExecute(taskParams);
            realExecute(requestContext, taskParams);
        } finally {
            afterExecute(taskParams);
        }
    }

    /**
     * 由子类实现的实际执行任务
     * 
     * @param requestContext
     * @param taskParams
     */
    public abstract void realExecute(RequestContext requestContext, Map<String, Object> taskParams);

}
