/*
 * Handles clicks on a running transfer task. showProgress opens the transfer progress form on the
 * view that started the task, or shows a warning on the main view once that view is closed.
 * complete opens the logs whose taskid matches the finished task.
 */
package kd.sys.ricc.common.schedule.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.common.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ShowParameterUtil;

public class TransferTaskClick extends AbstractProgressTaskClick{

	@Override
	public void showProgress() {
		// Guards against opening a second progress form when one is already open.
		if(!isExistProgressForm()) {
			IFormView view = getShowFormView();
			if (view != null) {
				FormShowParameter showParameter = getFormShowParameter("ricc_transferprogress");
				view.showForm(showParameter);
				// Keeps the page id of the form just shown, so the open progress form can be found
				// later.
				setProgressPageId(showParameter.getPageId());
			} else {
				getMainView().showMessage(
						ResManager.loadKDString("启动传输任务的列表界面已关闭，无法再打开传输进度界面",
								"TransferTaskClick_0", "sys-ricc-common", new Object[0]));
			}
		}
	}

	@Override
	public void complete(TaskInfo taskInfo) {
		IFormView view = getShowFormView();
		// Logs are matched on the task id from the finished TaskInfo.
		QFilter qFilter = new QFilter("taskid", "=", taskInfo.getId());
		ShowParameterUtil.showLogs(view, qFilter);
	}
	
	
}
