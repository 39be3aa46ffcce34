// Stand-in for the host platform's API (kd.bos.*): waits for a background task's end, then creates the
// job form's click class with its job form info, task id and the parent and main views, and calls
// click, as the host does.
package kd.bos.schedule.form;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.schedule.form.event.ClickEventArgs;

public class BackgroundTaskSubscriber implements Runnable {
	private final RequestContext context;
	private final JobFormInfo jobFormInfo;
	private final String taskId;

	public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
		this.context = context;
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
	}

	@Override
	public void run() {
		if (!ExecutorService.getInstance().await(taskId, jobFormInfo.getTimeout() * 1000L)) {
			return;
		}
		String className = jobFormInfo.getClickClassName();
		if (className == null || className.isEmpty()) {
			return;
		}
		SessionManager session = SessionManager.getCurrent();
		IFormView parent = session.getView(jobFormInfo.getParentPageId());
		IFormView main = session.getView(jobFormInfo.getRootPageId());
		if (main == null && parent != null) {
			main = parent.getMainView();
		}
		if (main == null) {
			List<FormView> open = session.views();
			main = open.isEmpty() ? null : open.get(0);
		}
		try {
			AbstractTaskClick click = (AbstractTaskClick) TypesContainer.createInstance(className);
			click.setJobFormInfo(jobFormInfo);
			click.setTaskId(taskId);
			click.setParentView(parent);
			click.setMainView(main);
			click.click(new ClickEventArgs(context));
		} catch (RuntimeException e) {
			Host.out("[error] " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}
}
