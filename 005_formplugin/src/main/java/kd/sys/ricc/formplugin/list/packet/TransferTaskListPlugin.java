/*
 * Drives transfer tasks (entity "ricc_transfertask") from a list view. Before "transferandsyn"
 * runs, each selected task's target environment type must allow remote sync, or the operation is
 * cancelled. After a successful "transferonline" or "transferandsyn", every selected task is
 * checked: not already running, target user filled in, target data center enabled, every packet
 * enabled. The tasks' keys are then passed to a modal "ricc_transferprogress" form, and closing
 * that form refreshes the list. "viewlogs" opens the logs of a single task that has already been
 * transferred. getSelectedTransferTasks supplies the loaded tasks to these paths.
 */
package kd.sys.ricc.formplugin.list.packet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 传输任务列表插件
 */
public class TransferTaskListPlugin extends AbstractListPlugin {
    /**
     * Used three ways: as the prefix of each running-task key, as the transferType value for
     * online transfer, and as the progress form's close-callback id that closedCallBack matches.
     */
    private static final String ACTION_TRANSFER = "transfer";
    private static final String OP_VIEWLOGS = "viewlogs";
    private static final String OP_TRANSFER_ONLINE = "transferonline";
    private static final String TARGET_DATACENTER = "targetdatacenter";
    private static final String TRANSFER_STATUS = "transferstatus";
    private static final String OP_TRANSFERANDSYN = "transferandsyn";
    private static final String TARGET_USER = "targetdatacenteruser";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)source;
            String opKey = operate.getOperateKey();
            // Checks stop at the first task whose environment lacks the permission. That task's
            // number is shown and the whole operation is cancelled, even if other tasks pass.
            if (StringUtils.equals(opKey, OP_TRANSFERANDSYN)) {
                // 传输并同步校验目标环境是否具备权限，若不具备则提示
                // 【传输任务 00059】的目标环境不能使用<传输并同步>,请联系管理员确认【参数配置】中该环境的权限
                ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
                for (DynamicObject task : getSelectedTransferTasks(listSelectedRows)) {
                    // The environment type is read from the task's referenced target data center.
                    // SysParaUtil then decides whether that type has the CAN_REMOTE_SYNC control
                    // item.
                    String destEnvType = task.getDynamicObject(TARGET_DATACENTER).getString("evntype");
                    boolean canRemoteSyn = SysParaUtil.hasPermInEnvType(destEnvType, ConfigControlItems.CAN_REMOTE_SYNC.getValue());
                    if (!canRemoteSyn) {
                        String taskNo = task.getString("billno");
                        final String msgTpl = ResManager.loadKDString("传输任务 %s 的目标环境不能使用<传输并同步>,请联系管理员确认【参数配置】中该环境的权限", "TransferTaskListPlugin_0", "sys-ricc-formplugin", new Object[0]);
                        getView().showTipNotification(String.format(msgTpl, taskNo));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // 获取选中的单据
        if ((StringUtils.equals(opKey, OP_TRANSFER_ONLINE)
                || StringUtils.equals(opKey, OP_TRANSFERANDSYN)) && args.getOperationResult().isSuccess()) {
            // 传输界面
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            // These checks run only after the operation itself reported success. The loaded tasks
            // supply the bill number, target user, data center and packet entries.
            DynamicObject[] selectedTransferTasks = getSelectedTransferTasks(listSelectedRows);
            // 传输任务的任务单号
            Set<String> taskKeySet = new HashSet<>(listSelectedRows.size());
            for(DynamicObject selectedTransferTask : selectedTransferTasks){
                // 禁止同一个任务同时传输
                String taskNo = selectedTransferTask.getString("billno");
                // Example: bill number 00059 gives the key "transfer00059". If TaskSerailHelper
                // already has that key, a transfer for this task is still running.
                String taskKey = ACTION_TRANSFER + taskNo;
                // Any failing task ends the method, so the progress form opens only when every
                // selected task passes every check.
                if (TaskSerailHelper.taskExist(taskKey)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%s>已经在执行传输了，请检查后台任务查看详情或等待任务结束", "TransferTaskListPlugin_7", "sys-ricc-formplugin", new Object[0]), taskNo));
                    return;
                }
                // 传输任务传输的目标数据中心用户没有填写，则中止该任务的传输
                String targetUser = selectedTransferTask.getString(TARGET_USER);
                if (StringUtils.isEmpty(targetUser)) {
                        // 传输任务<xxxxx>传输的目标数据中心用户没有填写。
                        getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%s>传输的目标数据中心用户没有填写。", "TransferTaskListPlugin_1", "sys-ricc-formplugin", new Object[0]), taskNo));
                        return;
                }
                // 校验传输的目标数据中心是否禁用状态，不可用，则中止传输
                DynamicObject targetCenter = selectedTransferTask.getDynamicObject(TARGET_DATACENTER);
                String targetCenterEnable = targetCenter.getString("enable");
                String targetCenterName = targetCenter.getString("name");
                // Only the exact string "0" counts as disabled. Any other value, including empty,
                // lets the transfer continue.
                if ("0".equals(targetCenterEnable)) {
                    // 传输任务<%1$s>传输的目标数据中心<%2$s>已禁用，无法进行传输。
                    getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%1$s>传输的目标数据中心<%2$s>已禁用，无法进行传输。", "TransferTaskListPlugin_10", "sys-ricc-formplugin", new Object[0]), taskNo, targetCenterName));
                    return;
                }
                // 传输任务中有传输包已禁用，则不能进行传输
                DynamicObjectCollection taskPkgs = selectedTransferTask.getDynamicObjectCollection("datapackettrans");
                // Each entry of the task's packet collection references a packet. One disabled
                // packet is enough to stop the whole transfer.
                for (DynamicObject entry: taskPkgs) {
                    DynamicObject pkg = entry.getDynamicObject("datapacket");
                    String pkgName = pkg.getString("name");
                    String pkgEnable = pkg.getString("enable");
                    if ("0".equals(pkgEnable)) {
                        // 传输任务<%1$s>传输的传输包<%2$s>已禁用，无法进行传输。
                        getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%1$s>传输的传输包<%2$s>已禁用，无法进行传输。", "TransferTaskListPlugin_12", "sys-ricc-formplugin", new Object[0]), taskNo, pkgName));
                        return;
                    }
                }
                // A key is added only after all of its task's checks pass. The progress form
                // receives the set under RICC_ONCE_KEY.
                taskKeySet.add(taskKey);
            }
            // 自定义参数，弹出传输进度界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_transferprogress");
            // 选中的单据
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            // transferonline maps to "transfer". The only other possible key here, transferandsyn,
            // is passed through unchanged.
            String transferType = StringUtils.equals(opKey, OP_TRANSFER_ONLINE) ? ACTION_TRANSFER : OP_TRANSFERANDSYN;
            formShowParameter.setCustomParam("transferType", transferType);
            formShowParameter.setCustomParam(TaskSerailHelper.RICC_ONCE_KEY, taskKeySet);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_TRANSFER));
            this.getView().showForm(formShowParameter);
        }

        // Log viewing does not depend on the operation result, unlike the transfer branch above.
        if (StringUtils.equals(opKey, OP_VIEWLOGS)) {
            viewLogs();
        }
    }

    private DynamicObject[] getSelectedTransferTasks(ListSelectedRowCollection listSelectedRows) {
        // Loads the full tasks with the entity's metadata type, so the packet entries and the
        // referenced data center and packets can be read from the result.
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        DynamicObjectType transferTaskType = EntityMetadataCache.getDataEntityType("ricc_transfertask");
        return BusinessDataServiceHelper.load(primaryKeyValues, transferTaskType);
    }

    /**
     * 查看日志
     */
    private void viewLogs() {
        // 只允许选择一条单据
        ListSelectedRowCollection listSelectedRows = getSelectedRows();
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        // With zero selected rows there is no row for get(0) below, so nothing is shown.
        if (primaryKeyValues.length == 0) {
            return;
        }
        // Exactly one task is allowed, because the logs are filtered by a single bill number.
        if (primaryKeyValues.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("请勿勾选多条传输任务进行日志查看！", "TransferTaskListPlugin_8", "sys-ricc-formplugin", new Object[0]));
            return;
        }
        // 校验传输任务是否已经传输过
        DynamicObject[] selectedTransferTasks = getSelectedTransferTasks(listSelectedRows);
        // The loop covers the single loaded task. If that task has not been transferred yet, a tip
        // is shown instead of the logs.
        for (DynamicObject selectedTransferTask : selectedTransferTasks) {
            String taskNo = selectedTransferTask.getString("billno");
            // 传输任务 %s 还未执行在线传输，没有传输日志
            if (!istransferred(selectedTransferTask)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("传输任务 %s 还未执行在线传输，没有传输日志", "TransferTaskListPlugin_9", "sys-ricc-formplugin", new Object[0]), taskNo));
                return;
            }
        }
        // The bill number comes from the selected list row, not from the loaded task.
        String billNo = listSelectedRows.get(0).getBillNo();
        QFilter filter = new QFilter("billno", "=", billNo);
        ShowParameterUtil.showLogs(getView(), filter);
    }

    /**
     * 任务是否执行过在线传输
     * @param task 传输任务
     */
    private boolean istransferred(DynamicObject task) {
        // 传输任务状态已完成
        String billStatus = task.getString("billstatus");
        // Bill status "C" counts as transferred whatever the entries hold.
        if (StringUtils.equals(billStatus, "C")) {
            return true;
        }
        // 传输状态不为空
        DynamicObjectCollection entrys = task.getDynamicObjectCollection("datapackettrans");
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }
        // Only the first packet entry is examined. Example: with status "A", an empty first entry
        // and a filled second entry, the method returns false.
        DynamicObject entry = entrys.get(0);
        String entryStatus = entry.getString(TRANSFER_STATUS);
        return !StringUtils.isEmpty(entryStatus);
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, ACTION_TRANSFER)) {
            // Runs when the progress form opened with the "transfer" callback closes. It reloads
            // the list rows without rebuilding the tree, so the rows show the updated transfer
            // state.
            AbstractListView view = (AbstractListView)this.getView();
            //刷新列表
            view.setNeedRefreshTree(false);
            view.refresh();
        }
    }
}
