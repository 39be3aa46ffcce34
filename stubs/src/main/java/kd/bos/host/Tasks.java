// Stand-in for the host platform: runs a schedule task for the console (task <class> <json params>):
// dispatches it as the current user and waits for its end, which the scheduler prints.
package kd.bos.host;

import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.ExecutorService;

public final class Tasks {
	private Tasks() {
	}

	/** Returns the task id once the task has ended. */
	public static String runAndWait(String taskClassName, Map<String, Object> params) {
		JobInfo job = new JobInfo();
		job.setName(taskClassName.substring(taskClassName.lastIndexOf('.') + 1));
		job.setJobType(JobType.REALTIME);
		job.setRunByUserId(Host.userId());
		job.setRunByLang(Lang.get());
		job.setTaskClassname(taskClassName);
		job.setParams(params);
		String taskId = ExecutorService.getInstance().dispatch(job);
		ExecutorService.getInstance().await(taskId, 0);
		return taskId;
	}
}
