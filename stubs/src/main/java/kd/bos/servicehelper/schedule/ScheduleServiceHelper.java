// Stand-in for the host platform's API (kd.bos.*): dispatches schedule jobs and queries their tasks.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.ExecutorService;

public final class ScheduleServiceHelper {
	private ScheduleServiceHelper() {
	}

	/** Creates the job's task class and runs it on a worker thread; returns the task id. */
	public static String dispatch(JobInfo jobInfo) {
		return ExecutorService.getInstance().dispatch(jobInfo);
	}

	/** The task as it stands now; null for an unknown id. */
	public static TaskInfo queryTask(String taskId) {
		return ExecutorService.getInstance().query(taskId);
	}
}
