/*
 * Progress form for base data sync. buildJobFormInfo starts the BdSyncTask job with this form's
 * custom parameters. showDetails puts the task description in the title. showComplete decides what
 * the user sees next. A failed task shows its reason and closes the form. A task whose custom data
 * holds a logId opens that ricc_bdsync_log record in a modal window, and closing that window also
 * closes this form through closedCallBack. Otherwise the success panel is shown and this form's
 * app cache entry is removed.
 */
package kd.sys.ricc.formplugin.bdcenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * 基础数据进度model
 */
public class BdSyncProgressFormPlugin extends AbstractProgressFormPlugin {

	private static final String CUSTPARAM_SELECTROWS = "selectRows";

	private static final String FAIL_MSG = "failmessage";// 失败信息
	private static final String PANEL_SUCCESSS = "successpanel";// 同步成功的panel
	private static final String PANEL_SYNC = "addpanel";// 同步panel
	private static final String PANEL_FALI = "failedpanel";// 同步失败的panel

	public static final String SHOW_LOG_CLOSE = "showLogClose";// 展示日志回调id

	@Override
	public String getExtCloseConfirmMsg() {
		return ResManager.loadKDString(
				"如右下角没有出现进度球，可前往【基础数据中心】->基础数据同步日志列表进行进度查看。", "BdSyncProgressFormPlugin_0", "sys-ricc-formplugin");
	}

	@Override
	public void showDetails(TaskInfo taskInfo) {
		Label titleLabel = this.getControl("listname");
		titleLabel.setText(taskInfo.getDesc());
	}

	@Override
	public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
		// The custom data is read first because both branches below rely on it.
		Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
		if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
				this.getView().showMessage(taskInfo.getFailureReason());
			}
			this.getView().close();
			// The progress bar is stopped after the view is closed.
			stopBar();
		} else {
			if (taskData != null && taskData.containsKey("logId")) {
				// The value is cast to Long and unboxed, so the task must store logId as a Long.
				long logId = (Long) taskData.get("logId");
				// 展示日志页
				if (StringUtils.isNotBlank(logId)) {
					BillShowParameter showParameter = new BillShowParameter();
					showParameter.setFormId("ricc_bdsync_log");
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setPkId(logId);

					StyleCss style = new StyleCss();
					style.setWidth("1200");
					style.setHeight("800");
					showParameter.getOpenStyle().setInlineStyleCss(style);

					// This callback id is checked in closedCallBack, so closing the log window
					// also closes this form.
					CloseCallBack closeCB = new CloseCallBack(this, SHOW_LOG_CLOSE);
					showParameter.setCloseCallBack(closeCB);
					this.getView().showForm(showParameter);
					stopBar();
					// Returning here skips the success panel, because the log page replaces it.
					return;
				}
			}
		}
		// 同步成功提示页
		this.getView().setVisible(true, PANEL_SUCCESSS);
		this.getView().setVisible(false, PANEL_SYNC, PANEL_FALI);
		Map<String, Object> notHidden = new HashMap<>(1);
		notHidden.put("gr", 1);
		this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
		// Sets the bar to 100% before stopping it.
		e.setProgress(100);
		stopBar();
		// Removes this form's key from the app cache.
		this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
	}

	@Override
	public JobFormInfo buildJobFormInfo() {
		// The custom parameters are copied into a new map, so adding pageId does not change the
		// show parameter's own map.
		Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
		// 前端进度条有多个，处理自定义参数时必须传递pageId
		params.put("pageId", this.getView().getPageId());
		return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("基础数据同步", "BdSyncProgressFormPlugin_2", "sys-ricc-formplugin"),
				"kd.sys.ricc.common.schedule.BdSyncTask", "kd.sys.ricc.common.schedule.BdSyncTaskClick", this.getView(),
				params);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionId = event.getActionId();
		// 展示日志表单的回调
		if (SHOW_LOG_CLOSE.equals(actionId)) {
			// Only the log window's callback closes this progress form. Other callbacks are passed
			// on to the superclass.
			this.getView().close();
		}
	}
}
