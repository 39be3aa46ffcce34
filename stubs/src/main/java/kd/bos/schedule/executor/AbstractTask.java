// Stand-in for the host platform's API (kd.bos.*): the base of a schedule task; the scheduler sets its
// task id and calls execute on a worker thread.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
	protected String taskId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
