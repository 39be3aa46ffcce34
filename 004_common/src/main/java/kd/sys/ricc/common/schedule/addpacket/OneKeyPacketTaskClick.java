/*
 * Drives the page side of the one-key pack task. It opens the progress form and reacts when the
 * task finishes. On completion it reads the custom data the task saved. It then does one of three
 * things: shows the failure reason for a FAILED status, opens a modal confirm form when failmsg is
 * non-blank, or shows a success notification. After a confirm form closes, closedCallBack reads
 * its "@"-separated return string. The string gives the packet number and root page id, and the
 * packet is deleted or kept based on what it contains. Every path that finishes the task except
 * the FAILED one removes the scheduled task.
 */
package kd.sys.ricc.common.schedule.addpacket;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.common.schedule.AbstractProgressTaskClick;
import kd.sys.ricc.common.util.ScheduleUtil;

/**
 * 一键打包进度面板事件
 * 
 */
public class OneKeyPacketTaskClick extends AbstractProgressTaskClick implements ICloseCallBack {

	/** 结果确认界面关闭回调标识 */
	private static final String MSG_CONFIRM_ACTION = "showConfirmMsg";


	/**
	 * Used as the display time of the all-success notification.
	 */
	private static final int NOTIFI_TIME = 5000;

	@Override
	public void showProgress() {
		// Opens the progress form only if one is not already open. If the starting view is gone, a
		// message is shown on the main view instead.
		if (!this.isExistProgressForm()) {
			IFormView view = this.getShowFormView();
			if(view != null) {
				FormShowParameter showParameter = this.getFormShowParameter("ricc_onekeypack");
				view.showForm(showParameter);
				this.setProgressPageId(showParameter.getPageId());
			}else {
				this.getMainView().showMessage(ResManager.loadKDString("启动一键打包任务的界面已关闭，无法再打开添加传输包进度界面"
											, "OneKeyPacketTaskClick_0"
											, "sys-ricc-common"));

			}
		}
	}

	@Override
	public void complete(TaskInfo taskInfo) {
		IFormView view = this.getShowFormView();
		Map<String, Object> taskData =  ScheduleUtil.getTaskCustData(taskInfo);
		//如果进度条的状态是显示打包失败处理逻辑
		if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
			//有错误信息则展示
			if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
				view.showMessage(taskInfo.getFailureReason());
			}
			view.close();
			return;
		}else if(taskData.containsKey(FAIL_MSG)) {
			String failMessage = (String) taskData.get(FAIL_MSG);
			if(StringUtils.isNotBlank(failMessage)) {
				int successCount = (int) taskData.get(SUCCESS_COUNT);
				int total = (int) taskData.get(TOTAL);
				String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
				Object logId = taskData.get("logId");
				// When nothing succeeded, the all-failed dialog opens. Otherwise the failure count
				// is total minus successCount. Example: total 7 with 5 successes shows "success 5,
				// fail 2".
				if (successCount <= 0) {
					//打包全部失败
					String msg = ResManager.loadKDString("一键打包任务执行全部失败，异常信息如下："
							, "OneKeyPacketTaskClick_1"
							, "sys-ricc-common");
					showExportDetailForm(view,logId,ALL_FAILED , msg,packetNumber);
				} else {
					String msg = String.format(ResManager.loadKDString("传输包%1$s部分配置项打包失败（成功%2$d项，失败%3$d项），是否保留当前传输包？点击详情查看失败原因"
											, "OneKeyPacketTaskClick_7"
											, "sys-ricc-common")
											, packetNumber, successCount, total - successCount);
					//打包部分失败
					showExportDetailForm(view,logId ,PART_FAILED , msg,packetNumber);
				}
				return;
			}
		}
		// Reached when all items succeeded; only total and packetNumber are read here.
		int total = (int)taskData.get(TOTAL);
		String packetNumber = String.valueOf(taskData.get(PACKET_NUMBER));
		//全部成功
		view.showSuccessNotification(String.format(ResManager.loadKDString("%d项配置打包全部成功！传输包编码：%s"
				, "OneKeyPacketTaskClick_3",
				"sys-ricc-common")
				, total, packetNumber),
				NOTIFI_TIME);
		TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
	}
	
	/**
	 * Returns the second "@" segment, but only when there are at least 3 segments. Example:
	 * "a@P001@page9" gives "P001", "a@P001" gives null, and an empty input gives null.
	 */
	private String getPacketNumber(String callBackId) {
		if(StringUtils.isEmpty(callBackId)) {
			return null;
		}
		String packetNumber = null;
		String[] splits = callBackId.split("@");
		if(splits.length >= 3) {
			packetNumber = splits[1];
		}
		return packetNumber;
	}
	
	/**
	 * Returns the third "@" segment under the same rule. Example: "a@P001@page9" gives "page9".
	 */
	private String getRootPageId(String callBackId) {
		if(StringUtils.isEmpty(callBackId)) {
			return null;
		}
		String rootPageId = null;
		String[] splits = callBackId.split("@");
		if(splits.length >= 3) {
			rootPageId = splits[2];
		}
		return rootPageId;
	}


	/**
	 * 显示单据执行失败信息详情
	 * @param view
	 * @param logId　记录打包的时候生成的日志ID
	 * @param failKey
	 * @param msg
	 */
	private void showExportDetailForm(IFormView view, Object logId, String failKey, String msg,String packetNumber) {
		// Opens ricc_onekeypackconfirm as a modal. It carries the failure kind, message, log id
		// and packet number. Its close callback uses MSG_CONFIRM_ACTION so that closedCallBack can
		// recognize it.
		FormShowParameter showParameter = new FormShowParameter();
		// 设置导出结果详情界面
		showParameter.setFormId("ricc_onekeypackconfirm");
		showParameter.setCustomParam("failKey", failKey);
		showParameter.setCustomParam("msg", msg);
		showParameter.setCustomParam("logId", logId);
		showParameter.setCustomParam(PACKET_NUMBER, packetNumber);
		// 设置回调
		showParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), MSG_CONFIRM_ACTION));
		// 展示弹窗
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The scheduled task is deleted right after the dialog opens. The keep-or-discard choice
		// is handled later, through the callback.
		view.showForm(showParameter);
		// 结束调度任务
		TaskClientProxy.delTask(this.getMainView(), this.getTaskId());
	}

	/**
	 * 结果确认界面关闭回调
	 * @param callBack
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent callBack) {
		// When the dialog closes without return data, nothing happens and the packet is kept.
		String callBackId = callBack.getActionId();
		Object returnData = callBack.getReturnData();
		if(returnData == null) {
			return ;
		}
		String result = (String) returnData;
		String packetNumber = this.getPacketNumber(result);
		String rootPageId = this.getRootPageId(result);
		if (MSG_CONFIRM_ACTION.equals(callBackId)) {
			if(StringUtils.isEmpty(packetNumber)) {
				return;
			}
			// The view is found in the session by the root page id. If it is gone, the delete
			// still runs but no notification is shown.
			IFormView view = SessionManager.getCurrent().getView(rootPageId);
			// 部分失败或者全部失败界面需要根据用户选择删除该传输包
			if (result.contains(DISCARD)) {
				DeleteServiceHelper.delete("ricc_datapacket"
						,new QFilter("number","=",packetNumber).toArray());
				if(view != null) {
					view.showTipNotification(ResManager.loadKDString("一键打包任务结果已丢弃"
						, "OneKeyPacketTaskClick_4"
						, "sys-ricc-common"));
				}
			} else if (result.contains(SAVE)) {
				if(view != null) {
					view.showSuccessNotification(String.format(ResManager.loadKDString("一键打包任务已完成,编码：%s"
											, "OneKeyPacketTaskClick_5"
											, "sys-ricc-common")
											,packetNumber));
				}
			}
		}
	}

	/** 失败原因 */
	private static final String FAIL_MSG = "failmsg";

	/**
	 * Same key the task writes into its result map, and also passed to the confirm form.
	 */
	private static final String PACKET_NUMBER = "packetNumber";
	/** 所有单据打包的单据数量 */
	private static final String TOTAL = "total";
	/** 打包成功总数 */
	private static final String SUCCESS_COUNT = "successCount";
	/** 失败状态，单据打包部分成功 */
	private static final String PART_FAILED = "part_failed";
	/** 失败状态，单据打包全部失败 */
	private static final String ALL_FAILED = "all_failed";
	/** 动态变量，部分失败时保存 */
	private static final String SAVE = "save";
	/** 动态变量，部分失败/全部失败，丢弃该传输包 */
	private static final String DISCARD = "discard";
}
