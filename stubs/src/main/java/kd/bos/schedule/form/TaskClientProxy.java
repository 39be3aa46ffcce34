// Stand-in for the host platform's API (kd.bos.*): the user's background tasks (the tasks a form moved
// to the background) and the page showing each one's progress.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {
	private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();
	private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

	private TaskClientProxy() {
	}

	public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
		TASKS.put(taskInfo.getId(), jobFormInfo);
		Host.out("[task] " + jobFormInfo.getJobInfo().getName() + " runs in the background");
	}

	public static boolean isExistTask(String taskId) {
		return taskId != null && TASKS.containsKey(taskId);
	}

	public static void delTask(IFormView view, String taskId) {
		if (taskId != null) {
			TASKS.remove(taskId);
			PROGRESS_PAGES.remove(taskId);
		}
	}

	public static void setProgressPageId(String taskId, String pageId) {
		if (taskId != null) {
			PROGRESS_PAGES.put(taskId, pageId == null ? "" : pageId);
		}
	}

	public static String getProgressPageId(String taskId) {
		return taskId == null ? null : PROGRESS_PAGES.get(taskId);
	}
}
