/*
 * Connects a list's sync task to its progress and result screens: showProgress opens the
 * "ricc_syncdataprogress" form once and remembers its page id, or warns when the launching list
 * view is gone. complete shows the log records filtered by the finished task's id.
 */
package kd.sys.ricc.common.schedule.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.sys.ricc.common.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * @Description：列表同步传输包按钮，打开同步进度页面的Task类
 */
public class SyncTaskClick extends AbstractProgressTaskClick {

    @Override
    public void showProgress() {
        if (!isExistProgressForm()) {
            IFormView view = getShowFormView();
            if (view != null) {
                FormShowParameter showParameter = getFormShowParameter("ricc_syncdataprogress");
                view.showForm(showParameter);
                setProgressPageId(showParameter.getPageId());
            } else {
                getMainView().showMessage(ResManager.loadKDString("启动同步任务的列表界面已关闭，无法再打开同步进度界面", "SyncTaskClick_0",
                        "bos-ricc", new Object[0]));
            }
        }
    }

    @Override
    public void complete(TaskInfo taskInfo) {
        IFormView view = getShowFormView();
        QFilter qFilter = new QFilter("taskid", "=", taskInfo.getId());
        ShowParameterUtil.showLogs(view, qFilter);
    }
}
