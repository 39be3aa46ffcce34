/*
 * Handles clicks on the bill number link in the log list. It cancels the default link action and
 * loads the selected ricc_log record. When the record has a task id and state "4", it reopens the
 * progress form for that task in a modal window. Any other record goes to
 * ShowParameterUtil.showLog.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 日志列表插件
 */
public class LogListPlugin extends AbstractListPlugin {

	/**
	 * 超链弹窗到日志查看界面 - 弹窗中展示
	 * 
	 * @param args
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("billno".equals(args.getFieldName())) {
			// Cancelling stops the platform from opening the bill by default, so only the forms
			// chosen below are shown.
			args.setCancel(true);
			BillList source = (BillList) args.getHyperLinkClickEvent().getSource();
			// Uses the current selected row's primary key, so the link click is taken to belong to
			// that row.
			Object selectedId = source.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			// 当前的操作
			DynamicObject log = BusinessDataServiceHelper.loadSingle(selectedId, "ricc_log");
			// taskID
			String taskid = log.getString("taskid");
			// 日志状态
			String state = log.getString("state");
			// 操作类型
			String optype = log.getString("optype");
			// 根据optype,返回操作的formId
			String formId = getFormId(optype);
			// 有任务且状态为4时,重新打开对应的进度界面
			if(StringUtils.isNotEmpty(taskid) && "4".equals(state)) {
				// 历史记录弹窗
				FormShowParameter showParameter = new FormShowParameter();
				// The formId comes from getFormId, based on the record's optype.
				showParameter.setFormId(formId);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// The progress form gets the task id through the ricc_taskid custom parameter.
				showParameter.getCustomParams().put("ricc_taskid", taskid);
				this.getView().showForm(showParameter);
			}else {
				// 判断应该走哪个分支走弹窗
				ShowParameterUtil.showLog(selectedId, this.getView());
			}
		}
	}

	/**
	 * Maps an operation type code to a progress form id. For example, "0" gives
	 * ricc_syncdataprogress, "2" gives ricc_onekeypack, and "3" or any unknown code such as "9"
	 * gives ricc_addpacketprogress. optype must not be null, because a switch on a null String
	 * throws NullPointerException.
	 */
	private String getFormId(String optype) {
		String formId = "ricc_addpacketprogress";
		switch (optype) {
			case "0":
				formId = "ricc_syncdataprogress";
				break;
			case "1":
				formId = "ricc_transferprogress";
				break;
			case "2":
				formId = "ricc_onekeypack";
				break;
			case "3":
				formId = "ricc_addpacketprogress";
				break;
			default:
				formId = "ricc_addpacketprogress";
				break;
		}
		return formId;
	}

}
