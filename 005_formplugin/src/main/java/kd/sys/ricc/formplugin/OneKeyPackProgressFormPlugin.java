/*
 * Runs the one-key packing job as a scheduled task behind a progress dialog and reports its
 * outcome. buildJobFormInfo passes the caller's parameters plus the request context to the task,
 * and showDetails refreshes the counters while it runs. showComplete then chooses between a
 * failure message, a save-or-discard confirmation and a success panel. The packet number travels
 * through the page cache: showComplete stores it, showExportConfirmForm passes it on, and
 * closedCallBack reads it to delete or return the packet.
 */
package kd.sys.ricc.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.common.util.ScheduleUtil;

public class OneKeyPackProgressFormPlugin extends AbstractProgressFormPlugin {

	private static final String KEY_TOTAL = "total";
	private static final String KEY_COMPLETE = "complete";
	private static final String LABEL_SUCCESSALL = "successall";
	private static final String PANEL_SUCCESSS = "successpanel";
	private static final String PANEL_SYNC = "addpanel";
	private static final String PANEL_FAIL = "failedpanel";
	private static final String KEY_CURRENTROW = "currentrow";
	private static final String SAVE = "save";
	private static final String DISCARD = "discard";
	private static final String FAIL_MSG = "failmsg";
	private static final String PACKET_NUMBER = "packetNumber";
	private static final String SUCCESS_COUNT = "successCount";
	private static final String ALL_FAILED = "all_failed";
	private static final String PART_FAILED = "part_failed";
	private static final String MSG_CONFIRM_ACTION = "showConfirmMsg";

	@Override
	public JobFormInfo buildJobFormInfo() {
		Map<String, Object> allParam = getView().getFormShowParameter().getCustomParams();
        // Copies the caller's parameters so that adding requestcontext does not alter the show
        // parameter's own map.
        Map<String, Object> params = new HashMap<String, Object>(allParam);
        params.put("requestcontext", RequestContext.get());
		return ScheduleUtil.buildJobFormInfo(
				ResManager.loadKDString("添加到传输包", "OneKeyPackProgressFormPlugin_0", "sys-ricc-formplugin", new Object[0]),
				"kd.sys.ricc.common.schedule.addpacket.OneKeyPacketTask",
				"kd.sys.ricc.common.schedule.addpacket.OneKeyPacketTaskClick", 
				this.getView(),
				params
		);
	}

	@Override
	public void showDetails(TaskInfo taskInfo) {
		Map<String, Object> data = ScheduleUtil.getTaskCustData(taskInfo);
		// Without task data there is nothing to show yet.
		if (data.size() <= 0) {
			return;
		}

		int totalCount = data.containsKey(KEY_TOTAL) ? Integer.parseInt(data.get(KEY_TOTAL).toString()) : 0;
		int completeCount = data.containsKey(KEY_COMPLETE) ? Integer.parseInt(data.get(KEY_COMPLETE).toString()) : 0;

		// 进度描述
		Label totalLabel = this.getControl(KEY_TOTAL);
		totalLabel.setText(String.valueOf(totalCount));
		Label completeLabel = this.getControl(KEY_COMPLETE);
		completeLabel.setText(String.valueOf(completeCount));
		Label currentrowLabel = this.getControl(KEY_CURRENTROW);
		// The current row is the one after the last completed, capped at the total: with total 5
		// and complete 3 it shows 4, and with complete 5 it shows 5.
		int currentrowCount = completeCount+1;
		if(currentrowCount > totalCount) {
			currentrowCount = totalCount;
		}
		currentrowLabel.setText(String.valueOf(currentrowCount));

		// Once all items are done the title switches to the task description; when the data holds
		// neither total nor complete, both are 0 and this also runs.
		if (totalCount == completeCount) {
			Label titleLabel = this.getControl("title");
			titleLabel.setText(taskInfo.getDesc());
		}

	}

	@Override
	public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
		Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
		// A failed task shows its reason, if there is one, and closes the dialog, skipping both
		// the confirmation and the success paths.
		if(StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
				this.getView().showMessage(taskInfo.getFailureReason());
			}
			this.getView().close();
			stopBar();
			return;
		}else if(taskData.containsKey(FAIL_MSG)) {
			String failMessage = (String) taskData.get(FAIL_MSG);
			if (StringUtils.isNotBlank(failMessage)) {
				// These casts need total and successCount stored as Integer values in the task
				// data.
				int total = (int) taskData.get(KEY_TOTAL);
				int successCount = (int) taskData.get(SUCCESS_COUNT);
				String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
				Object logId = taskData.get("logId");
				// The packet number is cached here before showExportConfirmForm runs, since that
				// method and closedCallBack read it from this page cache.
				getView().getParentView().getPageCache().put(PACKET_NUMBER, packetNumber);
				getPageCache().put(PACKET_NUMBER, packetNumber);
				// Zero successes count as total failure; otherwise the message reports successes
				// and failures, so total 10 with 7 successes reports 7 and 3.
				if(successCount <= 0) {
					String msg = ResManager.loadKDString("一键打包任务执行全部失败，异常信息如下：", "OneKeyPackProgressFormPlugin_1", "sys-ricc-formplugin", new Object[0]);
					showExportConfirmForm(this.getView(),logId,ALL_FAILED,msg);
				}else {
					String msg = String.format(
						ResManager.loadKDString("传输包%1$s部分配置项打包失败（成功%2$d项，失败%3$d项），是否保留当前传输包？点击详情查看失败原因", "OneKeyPackProgressFormPlugin_4", "sys-ricc-formplugin", new Object[0]),
						packetNumber,
						successCount,
						(total-successCount)
					);
					showExportConfirmForm(this.getView(),logId,PART_FAILED,msg);
				}
				e.setProgress(100);
				stopBar();
				return ;
			}
		}
		// 成功提示
		Label successLabel = this.getControl(LABEL_SUCCESSALL);
		successLabel.setText("" + taskData.get(KEY_COMPLETE));
		// 显示成功结果
		this.getView().setVisible(true, new String[] { PANEL_SUCCESSS });
		// 隐藏其他结果
		this.getView().setVisible(false, new String[] { PANEL_SYNC, PANEL_FAIL });
        Map<String, Object> notHidden = new HashMap<>(1);
        // Pushes a gr value of 1 into the success panel's client metadata.
        notHidden.put("gr", 1);
		this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);

		e.setProgress(100); // 将进度设置为100
		stopBar(); // 停止进度条
		// Drops this dialog's entry from the app cache once the job has succeeded.
		this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
		
		//打包成功后，返回页面，查询数据
		this.getView().getParentView().getPageCache().put(PACKET_NUMBER, String.valueOf(taskData.get(PACKET_NUMBER)));
        // Unlike the partial-failure path, success returns the packet number straight away without
        // asking for confirmation.
        this.getView().returnDataToParent(String.valueOf(taskData.get(PACKET_NUMBER)));
	}
	
    @Override
    public void closedCallBack(ClosedCallBackEvent callBack) {
    	super.closedCallBack(callBack);
        String callBackId = callBack.getActionId();
        String packetNumber = this.getPageCache().get(PACKET_NUMBER);
    	// Only the confirmation dialog's callback is handled; without a cached packet number it
    	// returns and the dialog stays open.
    	if (MSG_CONFIRM_ACTION.equals(callBackId)) {
    		if(StringUtils.isEmpty(packetNumber)) {
    			return;
    		}
    		String result = (String) callBack.getReturnData();
    		// discard is checked before save, so a result containing both deletes the packet, by
    		// number from ricc_datapacket, and the parent receives discard. Any other result only
    		// closes the dialog.
    		if (result != null && result.contains(DISCARD)) {
    	        DeleteServiceHelper.delete("ricc_datapacket", new QFilter("number", "=", packetNumber).toArray());
    	        this.getView().returnDataToParent(DISCARD);
    	    } else if(result != null && result.contains(SAVE)) {
    	        this.getView().returnDataToParent(packetNumber);
    	    }
    		this.getView().close();
    	}
    }
    
    /**
     * Opens ricc_onekeypackconfirm modally with the failure kind, message, log id and cached
     * packet number; closing it routes back to closedCallBack under showConfirmMsg.
     */
    private void showExportConfirmForm(IFormView view,Object logId,String failKey,String msg) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_onekeypackconfirm");
        showParameter.setCustomParam("failKey", failKey);
        showParameter.setCustomParam("msg", msg);
        showParameter.setCustomParam("logId", logId);
        showParameter.setCustomParam(PACKET_NUMBER, getPageCache().get(PACKET_NUMBER));
        showParameter.setAppId("ricc");
        showParameter.setCloseCallBack(new CloseCallBack(this, MSG_CONFIRM_ACTION));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }
}
