/*
 * Handles the billno link on the sync log list: a running sync reopens its progress page in a
 * modal, and any other log keeps the default link handling.
 */
package kd.sys.ricc.formplugin.bdcenter.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * <p>
 * <strong>功能说明</strong>：主数据-同步日志列表事件处理插件。
 * </p>
 */
public class BdSyncLogList extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 单号列
        if ("billno".equals(args.getFieldName())) {
            Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
                    .getPrimaryKeyValue();
            // The log is loaded by the clicked row's primary key and read directly for its task id
            // and result.
            DynamicObject log = BusinessDataServiceHelper.loadSingle(selectedId,
                    "ricc_bdsync_log");
            String taskid = log.getString("taskid");
            String state = log.getString("result");
            // A running sync (a task id and result "3") reopens its progress page. Otherwise the
            // cancel flag is left unset, so the default hyperlink handling runs.
            if (StringUtils.isNotEmpty(taskid) && "3".equals(state)) {
                args.setCancel(true);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("ricc_bdsync_progress");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The progress form receives the task id under the ricc_taskid custom parameter.
                showParameter.getCustomParams().put("ricc_taskid", taskid);
                this.getView().showForm(showParameter);
            }
        }
    }

}
