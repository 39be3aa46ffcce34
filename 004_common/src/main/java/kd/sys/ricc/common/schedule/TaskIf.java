/*
 * Callback that TaskHandler invokes with each changed or final TaskInfo; the default ignores it.
 */
package kd.sys.ricc.common.schedule;

import kd.bos.schedule.api.TaskInfo;

public interface TaskIf {
    default void ifUpdate(TaskInfo taskInfo) {

    }

}
