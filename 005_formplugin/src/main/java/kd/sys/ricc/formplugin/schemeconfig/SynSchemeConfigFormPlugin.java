/*
 * Drives a single-record setup form that configures, starts and resets an initialization job, and
 * offers a factory reset of related data. The form always edits the record with the fixed
 * scheme-config key, and creates it with default sub-task rows the first time it is opened.
 * Starting init dispatches a scheduler job and stores its task id on that record. The progress bar
 * then polls onProgress, which reads the main status (1 not started, 2 running, 3 success, 4
 * failed), catches failed or stuck jobs and refreshes the view. The clear-data operation passes
 * through beforeDoOperation twice; a page-cache flag set by confirmCallBack lets the confirmed
 * second run go ahead.
 */
package kd.sys.ricc.formplugin.schemeconfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Form plugin that listens to both the progress bar and hyperlink clicks in the entry grid, so
 * polling and per-row navigation both arrive in this class.
 */
@SuppressWarnings("AlibabaConstantFieldShouldBeUpperCase")
public class SynSchemeConfigFormPlugin extends AbstractBillPlugIn implements ProgresssListener, HyperLinkClickListener {
    //~ Static fields/initializers ---------------------------------------------

    private static final Log log = LogFactory.getLog(SynSchemeConfigFormPlugin.class);
    /**
     * Used both as the confirm dialog callback id and as the page-cache key that marks a confirmed
     * clear-data run.
     */
    private static final String RESTORE_FACTORY_CALLBACK = "bdcenter_restore_factory_setting";

    /**
     * Operation keys compared against the key of the operation being run in beforeDoOperation and
     * afterDoOperation.
     */
    private static final String OP_CLEARDATA = "cleardata";
    private static final String OP_START_INIT = "begininit";
    private static final String OP_RESET_SETTING = "resetsetting";
    private static final String REFRESH = "refresh";
    /**
     * Toolbar item keys, enabled or disabled together with the configuration fields depending on
     * the main status.
     */
    private static final String BAR_BEGIN_INIT = "bar_begin_init";
    private static final String BAR_RESET_SETTING = "bar_reset_setting";
    private static final String CURRENT_TYPE = "currenttype";
    private static final String IERP_PROXY_USER="ierpproxyuser";
    private static final String CONNECTION = "connectionenv";
    private static final String USER = "user";
    /**
     * Main status field, stored as a string and parsed to int: 1 not started, 2 running, 3
     * success; any other value is shown as failed, and the code writes 4 for failure.
     */
    private static final String MAIN_TASK_STATUS = "init_status";
    private static final String CURRENT_SYS_URL = "current_sys_url";

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String PRO_GRESS_BAR = "progressbar";
    private static final String HANDLEPAGE = "handlepage";

    /**
     * Keys of four status labels, of which updateStatusLabel shows exactly one.
     */
    private static final String LAB_NOT_START = "notstart";
    private static final String LAB_EXECUTING = "executing";
    private static final String LAB_SUCCESS = "success";
    private static final String LAB_FAIL = "fail";

    private static final String IMPLEDETAILS_TAG = "impledetails_tag";
    /**
     * Field holding the scheduler task id, written by direct SQL after dispatch and read in
     * onProgress.
     */
    private static final String INITTASK_ID = "inittaskid";
    private static final String TASK_STATUS = "taskstatus";

    /**
     * Timeout in milliseconds: 5 * 60 * 1000 = 300000, the longest a dispatched task may stay
     * SCHEDULED before onProgress marks it failed.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    private static final String RICC_BASEDATA_ITEM = "ricc_basedata_item";

    // 分录字段
    private static final String STARTTIME = "starttime";
    private static final String ENDTIME = "endtime";
    private static final String USEDTIMES = "usedtimes";
    private static final String PROGRESS = "progress";
    //~ Methods ----------------------------------------------------------------

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Lets the shared helper decide whether the opening user may use this form before anything
        // is loaded.
        PermissionUtil.preOpenFormIsAdmin(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for the main toolbar, the progress bar's polling callbacks and the
        // grid's hyperlink cells, which hyperLinkClick handles.
        addItemClickListeners("tbmain");
        ProgressBar progressbar = (ProgressBar)getControl(PRO_GRESS_BAR);
        progressbar.addProgressListener(this);
        EntryGrid grid = getView().getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = getView().getControl(PRO_GRESS_BAR);
        // The status is read as a string from the model and parsed, so a null or non-numeric value
        // would throw here rather than fall into the failed branch.
        int status = Integer.parseInt((String)this.getModel().getValue(
                MAIN_TASK_STATUS));
        // Running: start polling, lock every control, and let onProgress take over the updates.
        if (status == 2) {
            bar.start();
            updateStatusLabel(LAB_EXECUTING);
            getView().setVisible(true, PRO_GRESS_BAR);
            setFormControlEnable(false);
        } else if (status == 1) {
            updateStatusLabel(LAB_NOT_START);
            setFormControlEnable(true);
        } else if (status == 3) {
            updateStatusLabel(LAB_SUCCESS);
            getView().setEnable(true, BAR_RESET_SETTING);
            getView().setVisible(false, PRO_GRESS_BAR);
            //已完成时，禁止重新初始化和修改配置
            getView().setEnable(false, BAR_BEGIN_INIT, CURRENT_TYPE, IERP_PROXY_USER,
                    CONNECTION, USER, CURRENT_SYS_URL);
        } else {
            // Status 4, or any other value, is shown as failed: the bar stays visible at the
            // summed sub-task progress, and the controls are unlocked so the user can retry or
            // reset.
            updateStatusLabel(LAB_FAIL);
            getView().setVisible(true, PRO_GRESS_BAR);
            bar.setPercent(getSuccessBar());
            setFormControlEnable(true);
        }

    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        setCurrentSystemUrl();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only the single record with the fixed key is used; a new form never makes a second
        // record.
        boolean exists = QueryServiceHelper.exists("ricc_schemeconfig", SysParaUtil.SCHEME_CONFIG_PK);
        if (!exists) {
            initSchemeConfig();
        }

        // Edit status plus loading the fixed key turns the blank new bill into an edit of the
        // stored record, so later saves update it instead of inserting.
        getView().setStatus(OperationStatus.EDIT);
        getView().setVisible(false, PRO_GRESS_BAR);
        BillView view = (BillView)getView();
        //重新load到内缓存中
        view.load(SysParaUtil.SCHEME_CONFIG_PK);
        // Runs after the load so the default URL is filled from the loaded record and not from the
        // blank new data.
        setCurrentSystemUrl();
    }

    /**
     * 当前系统地址为空时，用本机地址作为默认值
     */
    private void setCurrentSystemUrl() {
        try {
            String curUrl = (String)this.getModel().getValue(CURRENT_SYS_URL);
            // Only an empty field gets a default; a URL the user typed is kept.
            if (StringUtils.isEmpty(curUrl)) {
                // Takes the platform domain context URL and replaces any "localhost" in it with
                // the machine's IP address string, so other systems can reach it; a URL without
                // "localhost" is kept as it is.
                String defaultUrl = UrlService.getDomainContextUrl().replace("localhost",
                        InetAddress.getLocalHost().getHostAddress());
                this.getModel().setValue(CURRENT_SYS_URL, defaultUrl);
            }
        } catch (UnknownHostException exception) {
            // A failed host lookup is only logged, which leaves the field empty for the user to
            // fill in.
            log.warn(
                    "ricc.DeployUrlConfirmForm.获取本地ip地址出现异常: " + CommonUtil.getExceptionDetailInfo(exception));
        }
    }

    /**
     * ricc_schemeconfig不存在数据，需要初始化
     */
    private void initSchemeConfig() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ricc_schemeconfig");
        // A new record starts at status 1 (not started), with the fixed key and the default
        // sub-task rows from the helper.
        config.set(MAIN_TASK_STATUS,1);
        config.set("id",SysParaUtil.SCHEME_CONFIG_PK);
        config.set(ENTRY_ENTITY, IscInitActionHelper.createSubTaskEntries());
        //执行save操作，进行数据关联
        SaveServiceHelper.save(new DynamicObject[]{config});
        getView().setVisible(false,PRO_GRESS_BAR);
    }

    /**
     * Polling callback of the progress bar. It reloads nothing itself; each branch reads the
     * model's current status and relies on invoking refresh to pick up what the scheduled job has
     * written.
     */
    public void onProgress(ProgressEvent progressEvent) {
        int status = Integer.parseInt((String)this.getModel().getValue(
                MAIN_TASK_STATUS));
        String initTaskId = (String)this.getModel().getValue(
                INITTASK_ID);
        //从调度服务中获取任务信息
        TaskInfo initTask = ScheduleServiceHelper.queryTask(initTaskId);
        switch (status) {
            case 1:
                //未开始
                getView().setVisible(false, PRO_GRESS_BAR);
                if (!StringUtils.isEmpty(initTaskId)) {
                    //1. 获取上次安排的时间
                    long dispatchTime = initTask.getDispachTime();
                    //2. 已开始的任务状态是 SCHEDULED
                    boolean isScheduled = StringUtils.equals(initTask.getStatus(), "SCHEDULED");
                    boolean isTimeOut = System.currentTimeMillis() - dispatchTime > FIVE_MINUTES;
                    if (isScheduled && isTimeOut) {
                        //3. 长时间处于计划状态未执行，标记为失败
                        handleScheduleSystemError();
                        startOrStopBar(false);
                    }
                }
                // The bar is reset to zero while not started, and refresh re-reads the record so a
                // status change made above or by the job shows up on the next poll.
                progressEvent.setProgress(0);
                getView().invokeOperation(REFRESH);
                break;

            case 2:
                // The scheduler reports a failure while the record still says running, so the
                // record is corrected to failed here and polling stops.
                if (initTask.isFailure()) {
                    handleErrorTaskStatus(initTask.getFailureReason());
                    startOrStopBar(false);
                }
                // Progress is the sum over the entry rows, so the bar moves as the job updates
                // each sub-task row.
                progressEvent.setProgress(getSuccessBar());
                getView().invokeOperation(REFRESH);
                break;
            case 3:
                //成功
                getView().setVisible(false, PRO_GRESS_BAR);
                startOrStopBar(false);
                break;
            // Failed: polling stops and the bar is frozen at the progress the sub-tasks had
            // reached.
            case 4:
                //失败了
                startOrStopBar(false);
                progressEvent.setProgress(getSuccessBar());
                break;
            default:
                break;
        }

    }

    /**
     * 获取当前分录的进度和
     *
     * @return 进度
     */
    private int getSuccessBar() {
        // Sums the progress field over all entry rows of the current model; for example rows at
        // 30, 20 and 0 give 50. An empty entry gives 0. Each value is cast straight to int.
        DynamicObjectCollection subTasks = this.getModel().getEntryEntity(
                ENTRY_ENTITY);
        int progress = 0;
        for (DynamicObject subTask : subTasks) {
            int taskProgress = (int)subTask.get(PROGRESS);
            progress += taskProgress;
        }
        return progress;
    }

    /**
     * 调度任务长时间未开始执行，将主任务和第一个分录任务标记为失败
     */
    private void handleScheduleSystemError() {
        // Works on a freshly loaded copy of the record rather than the form model, so the save
        // does not carry the user's unsaved edits; refresh then shows the result.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(SysParaUtil.SCHEME_CONFIG_PK, "ricc_schemeconfig");
        DynamicObjectCollection subTasks = config.getDynamicObjectCollection(ENTRY_ENTITY);
        config.set(MAIN_TASK_STATUS, 4);
        // The first row takes the failure and its message, since no sub-task has started while the
        // job is still only scheduled; this needs at least one entry row.
        subTasks.get(0).set(TASK_STATUS, 4);
        subTasks.get(0).set(IMPLEDETAILS_TAG, ResManager.loadKDString("任务长时间等待后仍处于计划状态而未开始执行，请联系管理员检查调度服务是否正常运转", "SynSchemeConfigFormPlugin_23", "sys-ricc-formplugin",
                new Object[0]));
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * 若调度的状态为：失败，修改主任务和对应的分录任务的状态
     */
    private void handleErrorTaskStatus(String error) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(SysParaUtil.SCHEME_CONFIG_PK, "ricc_schemeconfig");
        DynamicObjectCollection subTasks = config.getDynamicObjectCollection(ENTRY_ENTITY);
        //1.找出执行中的子任务
        boolean isSubTaskStarted = false;
        // The message shown on the row is the localized prefix followed by the scheduler's failure
        // reason.
        String failureReason = ResManager.loadKDString("系统发生异常，任务失败，请重试 ", "SynSchemeConfigFormPlugin_24", "sys-ricc-formplugin",
                new Object[0]) + error;
        // Only the first row still marked running (2) is failed; rows that already finished keep
        // their status.
        for (DynamicObject subTask : subTasks) {
            if (Integer.parseInt((String)subTask.get(TASK_STATUS)) == 2) {
                subTask.set(TASK_STATUS, 4);
                subTask.set(IMPLEDETAILS_TAG, failureReason);
                isSubTaskStarted = true;
                break;
            }
        }
        // If no row was running, the job failed before any sub-task started, so the first row
        // carries the reason.
        if (!isSubTaskStarted) {
            subTasks.get(0).set(TASK_STATUS, 4);
            subTasks.get(0).set(IMPLEDETAILS_TAG, failureReason);
        }

        config.set(MAIN_TASK_STATUS, 4);
        SaveServiceHelper.save(new DynamicObject[]{config});
    }

    /**
     * 执行操作之前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // cleardata is cancelled for non-admins. For admins it shows the confirmation and is
        // cancelled; confirmCallBack runs it again on Yes, and then it goes on to BdConfigClearOp.
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (StringUtils.equals(opKey, OP_CLEARDATA)) {
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "SynSchemeConfigFormPlugin_25", "sys-ricc-formplugin",
                        new Object[0]));
                args.setCancel(true);
                return;
            }
            // The flag is present only on the run started from confirmCallBack; removing it means
            // the next click asks for confirmation again.
            if (getPageCache().get(RESTORE_FACTORY_CALLBACK) != null) {
                getPageCache().remove(RESTORE_FACTORY_CALLBACK);
                return;
            }
            // The first run is always cancelled, because the real work waits for the user to
            // confirm in the dialog.
            args.setCancel(true);
            try{
                restoreFactorySettingConfirm();
            }catch (RiccBizException e){
                log.error("ricc_clearbddata_error: " + CommonUtil.getExceptionDetailInfo(e));
                args.setCancelMessage(String.format(ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：%s", "SynSchemeConfigFormPlugin_26", "sys-ricc-formplugin",
                        new Object[0]),CommonUtil.getExceptionDetailInfo(e)));
                args.setCancel(true);
            }
        }else if(StringUtils.equals(opKey,OP_START_INIT)){
            // Start is blocked when the current system URL fails the URL format check, so the job
            // is never dispatched with a bad address.
            String url = (String) this.getModel().getValue(CURRENT_SYS_URL);
            if(!StringUtils.isUrl(url)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("地址格式不正确", "SynSchemeConfigFormPlugin_27", "sys-ricc-formplugin",
                        new Object[0]));
            }
        }

    }

    /**
     * 执行操作之后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (StringUtils.equals(opKey, OP_START_INIT)) {
            // Everything below runs only if the start operation itself succeeded; on failure the
            // form keeps its current state.
            if (args.getOperationResult().isSuccess()) {
                // The operation's own message is hidden and replaced by the start notification
                // shown below.
                args.getOperationResult().setShowMessage(false);
                getView().setVisible(true, PRO_GRESS_BAR);
                getView().showSuccessNotification(ResManager.loadKDString("初始化任务开始执行", "SynSchemeConfigFormPlugin_28", "sys-ricc-formplugin",
                        new Object[0]));
                startOrStopBar(true);
                // The job gets an empty parameter map; the task class named here does the
                // initialization in the scheduler.
                Map<String, Object> param = new HashMap<>(2);
                JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(
                        ResManager.loadKDString("初始化任务", "SynSchemeConfigFormPlugin_29", "sys-ricc-formplugin", new Object[0]),
                        "kd.sys.ricc.business.schemeconfig.IscInitTask", "", getView(),
                        param);
                jobFormInfo.getJobInfo().setAppId("ricc");
                // The scheduler task id alone is saved on the config record, so the sub-task rows that
                // the task is already writing stay as it wrote them. onProgress later uses it to
                // detect a failed or stuck task.
                String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
                // The update goes straight to the table, bypassing the model, and the refresh that
                // follows loads the new id so onProgress can query the task.
                DB.execute(DBRoute.of("sys"), "UPDATE T_RICC_SCHEMECONFIG SET FINITTASKID = ? WHERE FID = ?", new Object[]{taskId, SysParaUtil.SCHEME_CONFIG_PK});
                getView().invokeOperation(REFRESH);
            }
        } else if (StringUtils.equals(opKey, OP_RESET_SETTING)) {
            // Reset stops polling first, so onProgress does not act on the half-reset record.
            startOrStopBar(false);
            getView().setVisible(false, PRO_GRESS_BAR);
            DynamicObject config = BusinessDataServiceHelper.loadSingle(SysParaUtil.SCHEME_CONFIG_PK, "ricc_schemeconfig");
            DynamicObjectCollection subTasks = config.getDynamicObjectCollection(ENTRY_ENTITY);
            config.set(MAIN_TASK_STATUS, 1);
            // Every sub-task row goes back to not started with its detail text, times and progress
            // cleared, so getSuccessBar returns 0 after reset.
            for (DynamicObject subTask : subTasks) {
                subTask.set(TASK_STATUS, 1);
                subTask.set(IMPLEDETAILS_TAG, "");
                subTask.set(STARTTIME,null);
                subTask.set(ENDTIME,null);
                subTask.set(USEDTIMES,null);
                subTask.set(PROGRESS,0);
            }
            SaveServiceHelper.save(new DynamicObject[]{config});
            //重置结束，需要去掉集成服务关联的连接
            boolean success = SysParaUtil.iscLinkDelete();
            if (success) {
                getView().showSuccessNotification(ResManager.loadKDString("重置设置成功", "SynSchemeConfigFormPlugin_30", "sys-ricc-formplugin",
                        new Object[0]));
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("重置设置成功,相关联的集成连接未成功删除", "SynSchemeConfigFormPlugin_31", "sys-ricc-formplugin",
                                new Object[0]));
            }
            getView().invokeOperation(REFRESH);
        }
    }

    /**
     * true starts the progress bar polling that calls onProgress; false stops it.
     */
    private void startOrStopBar(boolean action) {
        ProgressBar bar = getView().getControl(PRO_GRESS_BAR);
        if (action) {
            bar.start();
        } else {
            bar.stop();
        }
    }

    /**
     * Toggles both toolbar buttons and all configuration fields together.
     */
    private void setFormControlEnable(boolean enable) {
        getView().setEnable(enable, BAR_BEGIN_INIT, BAR_RESET_SETTING, CURRENT_TYPE, IERP_PROXY_USER,
                CONNECTION, USER, CURRENT_SYS_URL);
    }

    /**
     * 恢复出厂设置确认
     */
    private void restoreFactorySettingConfirm() {
        String msg = ResManager.loadKDString("恢复出厂设置后会清除以下数据，请确认是否操作?", "SynSchemeConfigFormPlugin_20", "sys-ricc-formplugin",
                new Object[0]);
        // Lists the five kinds of data the reset removes, shown as the dialog's detail text.
        String detail = ResManager.loadKDString("1.集成服务云集成同步方案配置信息；\n" +
                "2.集成同步日志管理数据；\n" +
                "3.基础数据中心清单中集成方案管理信息；\n" +
                "4.基础数据同步日志数据；\n" +
                "5.集成服务集成连接与数据源。", "SynSchemeConfigFormPlugin_34", "sys-ricc-formplugin",
                new Object[0]);
        // OK/Cancel buttons with the delete confirm type; the result comes back to confirmCallBack
        // with RESTORE_FACTORY_CALLBACK as the id.
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Delete;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(RESTORE_FACTORY_CALLBACK, this);
        getView().showConfirm(msg, detail, options, confirmTypes, callBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, runs cleardata (BdConfigClearOp deletes the data), then notifies the parent view,
        // or the main view if there is no parent, and closes this form.
        super.confirmCallBack(messageBoxClosedEvent);
        if (RESTORE_FACTORY_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            final MessageBoxResult messageboxResult = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(messageboxResult)) {
                // The flag must be set before the operation is invoked, because beforeDoOperation
                // checks it during that call.
                getPageCache().put(RESTORE_FACTORY_CALLBACK, "true");
                // If the clear operation fails or is cancelled, the form stays open and no success
                // message is sent.
                if (!getView().invokeOperation(OP_CLEARDATA).isSuccess()) {
                    return;
                }
                IFormView parentView = getView().getParentView();
                if (parentView == null) {
                    parentView = getView().getMainView();
                }
                if (parentView != null) {
                    parentView.showSuccessNotification(
                            ResManager.loadKDString("恢复出厂设置完成", "SynSchemeConfigFormPlugin_3",
                                    "sys-ricc-formplugin", new Object[0]));
                    // Sends the queued notification to the target view, since this form closes
                    // right after.
                    getView().sendFormAction(parentView);
                }
                getView().close();
            }
        }
    }

    /**
     * 删除相关数据
     */
    private void delete() {
        //开启新事务，保证原子性
        TXHandle handler = TX.requiresNew();
        try {
            //1. 方案配置
            log.info(String.format("1.ricc_clearbddata_同步方案配置_成功删除%d",DeleteServiceHelper.delete("ricc_schemeconfig", null)));
            //2. 日志管理
            log.info(String.format("2.ricc_clearbddata_日志管理_成功删除%d",DeleteServiceHelper.delete("ricc_basedata_log", null)));
            //3.把基础数据项下面的方案都干掉
            log.info(String.format("3.ricc_clearbddata_基础数据项方案_成功删除%d",deleteBdItemSchemeEntry()));
            //4.基础数据同步日志
            log.info(String.format("4.ricc_clearbddata_基础数据同步日志_成功删除%d",DeleteServiceHelper.delete("ricc_bdsync_log", null)));
        }catch(Exception e){
            // Any failure rolls back all earlier deletions and is rethrown as a business
            // exception, which the caller turns into a cancel message.
            handler.markRollback();
            throw new RiccBizException(e.getMessage(),e);
        }finally{
            handler.close();
        }
        //5. 去掉集成连接与数据源的关联
        boolean success = SysParaUtil.iscLinkDelete();
        log.info("4.ricc_clearbddata_集成连接与数据源_去掉关联%s",String.valueOf(success));
    }

    /**
     * 清空基础数据项下的方案分录
     */
    private int deleteBdItemSchemeEntry() {
        // Loads every base-data item (no filter, -1 as the limit) by its primary keys, so each can
        // have its scheme entry cleared.
        Object[] pks = QueryServiceHelper.queryPrimaryKeys(RICC_BASEDATA_ITEM, null, null, -1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(RICC_BASEDATA_ITEM));
        for(DynamicObject bdItem : bdItems){
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection("ricc_schemeentry");
            // Clears the scheme entry of each item in memory; the rows are dropped only when the
            // item is saved below.
            schemeEntry.clear();
        }
        // Returns how many items were saved, not how many entry rows were removed.
        return SaveServiceHelper.save(bdItems).length;
    }

    private void updateStatusLabel(String lab) {
        // All four labels are hidden first, so exactly one status label is visible afterwards.
        getView().setVisible(false, LAB_NOT_START, LAB_EXECUTING, LAB_SUCCESS, LAB_FAIL);
        getView().setVisible(true, lab);
    }

    public void hyperLinkClick(HyperLinkClickEvent e) {
        IEntryOperate entryOperate = this.getModel();
        if (HANDLEPAGE.equals(e.getFieldName())) {
            int rowIndex = e.getRowIndex();
            DynamicObject entry = entryOperate.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            // The row's primary key decides which page opens; each branch compares it against the
            // constants of the action helper.
            long entryPk = (long)entry.getPkValue();
            //先判断分录的id，全部用常量判断
            if (entryPk == 0) {
                getView().showMessage(ResManager.loadKDString("分录的数据异常，无法获取到分录id，请重新打开界面试试", "SynSchemeConfigFormPlugin_33", "sys-ricc-formplugin",
                        new Object[0]));
                return;
            }
            if (entryPk == IscInitActionHelper.ACTION_SCHEMEIMPORT_PK) {
                //1.同步方案配置
                String formId = "isc_data_copy";
                String formTemplateId = "isc_integration_schema";
                schemeCheck(formId, formTemplateId, 1);
                return;
            }
            if (entryPk == IscInitActionHelper.ACTION_SCHEMEENABLE_PK) {
                //2.触发器方案配置
                String formId = "isc_data_copy_trigger";
                String formTemplateId = "isc_trigger_schema";
                schemeCheck(formId, formTemplateId, 2);
                return;
            }
            if (entryPk == IscInitActionHelper.ACTION_SCHEMERELEASE_PK) {
                //3. 流程调用服务方案配置
                String formId = "isc_service_flow";
                String formTemplateId = "isc_service_flow_tree";
                schemeCheck(formId, formTemplateId, 3);
                return;
            }
            String formId;
            String formTemplateId;
            // The data-write row opens the base-data item list with a tree-list template; any
            // other row opens the integration connection list.
            if (entryPk == IscInitActionHelper.ACTION_SCHEMEDATAWRITE_PK) {
                // 4.配置基础数据模型，基础数据中心非常规，单独取值
                formId = RICC_BASEDATA_ITEM;
                formTemplateId = "bos_templatetreelist";
            } else {
                //5.其余分录打开集成服务的连接配置列表
                formId = "isc_database_link";
                formTemplateId = "bos_list";
            }

            String parentPageId = ShowParameterUtil.getParentPageId(getView());
            // Opens the list in a new main tab under the parent page, with no filters.
            ListShowParameter showParam =  ShowParameterUtil.listShowParameter(formId, formTemplateId,  ShowType.MainNewTabPage, null, null,null,null);
            showParam.setParentPageId(parentPageId);
            getView().showForm(showParam);
        }
    }

    /**
     *
     * @param formId 集成方案格式id
     * @param formTemplateId 集成方案列表id
     * @param isc_type 方案元素类型
     */
    private void schemeCheck(String formId, String formTemplateId, int isc_type) {
        //设置默认过滤条件，显示该系统的方案。
        List<QFilter> filters = new ArrayList<>();
        // Only schemes whose number starts with RICC are listed.
        filters.add(new QFilter("number","like","RICC%"));
        ListShowParameter listShowParameter =  ShowParameterUtil.listShowParameter(formId, formTemplateId, ShowType.MainNewTabPage, null, filters ,null,"");
        // The type value (1 sync, 2 trigger, 3 service flow, as passed by hyperLinkClick) is
        // handed to the list through a custom parameter.
        listShowParameter.setCustomParam("isc_type", isc_type);
        //添加列表扩展插件
        listShowParameter.addCustPlugin("kd.bamp.ricc.dynamic.plugin.list.TriggerSchemaTreeExtPlugin");
        String parentPageId = ShowParameterUtil.getParentPageId(getView());
        // Without a parent page there is no main tab to open in, so the list opens as a modal
        // dialog.
        if (parentPageId == null) {
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        listShowParameter.setParentPageId(parentPageId);
        getView().showForm(listShowParameter);
    }

}
