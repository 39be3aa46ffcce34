// Stand-in for the host platform's API (kd.bos.*): the base of a job form's click class, which the
// host creates and calls when the task ends, with the job form info, task id and the parent and main
// views set.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
	private JobFormInfo jobFormInfo;
	private String taskId;
	private IFormView parentView;
	private IFormView mainView;

	public void click(ClickEventArgs e) {
	}

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	public void setJobFormInfo(JobFormInfo jobFormInfo) {
		this.jobFormInfo = jobFormInfo;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public IFormView getParentView() {
		return parentView;
	}

	public void setParentView(IFormView parentView) {
		this.parentView = parentView;
	}

	public IFormView getMainView() {
		return mainView;
	}

	public void setMainView(IFormView mainView) {
		this.mainView = mainView;
	}

	public TaskInfo queryTask() {
		return ScheduleServiceHelper.queryTask(taskId);
	}

	/** Whether the task's progress form is open. */
	public boolean isExistProgressForm() {
		String pageId = TaskClientProxy.getProgressPageId(taskId);
		return pageId != null && !pageId.isEmpty() && SessionManager.getCurrent().getView(pageId) != null;
	}

	public void setProgressPageId(String pageId) {
		TaskClientProxy.setProgressPageId(taskId, pageId);
	}
}
