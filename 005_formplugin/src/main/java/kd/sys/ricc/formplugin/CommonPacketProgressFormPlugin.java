/*
 * Drives a progress dialog from the JSON data of a scheduled task. During the run, showDetails
 * puts the running counters into labels. At the end, showComplete picks either the success panel
 * or the failure panel and reports any task failure. The selected list rows reach the dialog as
 * the serialized custom parameter "selectRows", which getSelectRows and checkCustParams read.
 * buildJobFormInfo returns null here, so the job itself comes from a subclass. The result button
 * opens the log or logs recorded for the task id, and closing the dialog refreshes the parent's
 * "billlistap" list.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * 进度提示公共类
 */
@SuppressWarnings({"deprecation", "unused"})
public class CommonPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {

    /**
     * 接口参数：已勾选的列表id列表
     */
    public final static String CUSTPARAM_SELECTROWS = "selectRows";

    private static final String KEY_PROGRESSBAR = "progressbarap";

    private static final String KEY_TITLE = "title";


    private static final String KEY_SELECTPACKET = "selectPacket";

    /**
     * 运行结果存储字点：任务总数
     */
    private static final String KEY_TOTAL = "total";

    /**
     * 运行结果存储字点：已完成执行数，
     */
    private static final String KEY_COMPLETESDP = "completesdp";


    /**
     * 运行结果存储数据：已完成任务数
     */
    private static final String KEY_COMPLETE = "complete";

    private static final String KEY_CURRENTROW = "currentrow";

    private static final String LABEL_SUCCESS = "success";
    private static final String LABEL_FAILED = "failed";

    private static final String LABEL_SUBSUCCESS = "subsuccess";
    private static final String LABEL_SUBFAILED = "subfailed";

    private static final String LABEL_SUCCESSALL = "successall";

    private static final String LABEL_SUCCESSSUBALL = "successsuball";

    private static final String PANEL_SUCCESSS = "successpanel";

    private static final String PANEL_SYNC = "syncpanel";

    private static final String PANEL_FALI = "failedpanel";


    @SuppressWarnings("unchecked")
    @Override
    public void showDetails(TaskInfo taskInfo) {
        // Blank task data means nothing has been reported yet, so the labels keep their current
        // text.
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData))
            return;
        Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
        // A missing key counts as 0, and values are parsed from their string form, so numbers
        // stored as strings or as numbers both work.
        int totalCount = data.containsKey(KEY_TOTAL) ? Integer.parseInt(data.get(KEY_TOTAL).toString()) : 0;
        int completeSdpCount = data.containsKey(KEY_COMPLETESDP) ? Integer.parseInt(data.get(KEY_COMPLETESDP).toString()) : 0;
        String title =  data.containsKey(KEY_TITLE)? String.valueOf(data.get(KEY_TITLE)) : "";
        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText("" + totalCount);
        Label completesdpLabel = this.getControl(KEY_COMPLETESDP);
        completesdpLabel.setText("" + completeSdpCount);
        Label currentrowLabel = this.getControl(KEY_CURRENTROW);
        // The current row is the next item after the completed ones, capped at the total. For
        // example, total 5 and completesdp 2 show row 3, while completesdp 5 gives 6, which is
        // capped to 5.
        completeSdpCount++;
        if (completeSdpCount > totalCount) {
            completeSdpCount = totalCount;
        }
        currentrowLabel.setText("" + completeSdpCount);
        Label titleLabel = this.getControl(KEY_TITLE);
        titleLabel.setText("" + title);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);

        int selectPacket = taskData.containsKey(KEY_SELECTPACKET)?Integer.parseInt(taskData.get(KEY_SELECTPACKET).toString()) : 0;

        int complete = taskData.containsKey(KEY_COMPLETE) ? Integer.parseInt(taskData.get(KEY_COMPLETE).toString()) : 0;
        int totalCount = taskData.containsKey(KEY_TOTAL) ? Integer.parseInt(taskData.get(KEY_TOTAL).toString()) : 0;
        int completeSdpCount = taskData.containsKey(KEY_COMPLETESDP) ? Integer.parseInt(taskData.get(KEY_COMPLETESDP).toString()) : 0;
        // Sub-items not completed, derived as total minus completesdp. It turns negative if
        // completesdp ever exceeds total.
        int failCount = totalCount - completeSdpCount;
        // Success needs no sub-item shortfall and some sign of work. For example, total 4,
        // completesdp 4 and complete 2 give failCount 0 with complete nonzero, so the success
        // panel shows. When all three are 0 the failure panel shows instead, with zero counts.
        if(failCount<=0&&(complete!=0||failCount!=0)){
            Label success = this.getControl(LABEL_SUCCESSALL);
            // The success panel shows the selected packet count, not the completed count, because
            // every packet is treated as done on this branch.
            success.setText("" + selectPacket);

            Label successsuball = this.getControl(LABEL_SUCCESSSUBALL);
            successsuball.setText("" + totalCount);

            this.getView().setVisible(true,PANEL_SUCCESSS);

            this.getView().setVisible(false,PANEL_SYNC,PANEL_FALI);

            Map<String,Object> notHidden = new HashMap<>(1);
            notHidden.put("gr",1);
            this.getView().updateControlMetadata(PANEL_SUCCESSS,notHidden);

        }else{
            Label success = this.getControl(LABEL_SUCCESS);
            success.setText("" + complete);

            Label fail =this.getControl(LABEL_FAILED);
            // Failed packets are derived as selected minus completed. For example, 5 selected and
            // 3 complete show 2 failed.
            fail.setText("" + (selectPacket-complete));

            Label subsuccess = this.getControl(LABEL_SUBSUCCESS);
            subsuccess.setText("" + completeSdpCount);

            Label subfaild = this.getControl(LABEL_SUBFAILED);
            subfaild.setText("" + failCount);

            this.getView().setVisible(true,PANEL_FALI);

            this.getView().setVisible(false,PANEL_SYNC,PANEL_SUCCESSS);

            Map<String,Object> notHidden = new HashMap<>(1);
            notHidden.put("gr",1);
            this.getView().updateControlMetadata(PANEL_FALI,notHidden);

        }

        // A FAILED scheduler status is checked before the task's own fail flag. Both failure paths
        // return before the progress is set to 100, and they leave the app cache entry in place.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // CommonUtil.isShowStackTrace decides between the raw failure reason and a generic
            // localized message.
            if (CommonUtil.isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                String errMsg = ResManager.loadKDString("任务失败，请查日志分析","CommonPacketProgressFormPlugin_0","sys-ricc-formplugin",new Object[0]);
                this.getView().showErrorNotification(errMsg);
            }
            stopBar();
            return;
        }
        // A business failure reported in the task data only stops the bar when "fail" is true and
        // a non-blank "failmessage" is present. Otherwise the run is treated as finished.
        if (taskData.containsKey("fail")) {
            boolean fail = (boolean) taskData.get("fail");
            String failmessage = (String) taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                this.getView().showErrorNotification(failmessage);
                stopBar();
                return;
            }
        }
        // These three steps run only on the normal completion path: the progress reaches 100, the
        // bar stops, and this dialog's cached entry is removed.
        e.setProgress(100);
        stopBar();
        getCurrentAppCache().remove(getCurrentAppCacheKey());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btncancel","btnresult"});
    }

    @Override
    public void click(EventObject evt) {
        Control control =(Control) evt.getSource();
        String controlKey = control.getKey();
        // With exactly one selected row, the single ricc_log record for this task id opens
        // directly. With any other count, a log list filtered by the same task id opens.
        if("btnresult".equals(controlKey)){
            ListSelectedRowCollection selectRows = this.getSelectRows();
            if(selectRows.size()==1){
                QFilter[] qFilters = new QFilter[1];
                qFilters[0] = new QFilter("taskid", "=", getTaskId());
                DynamicObject log = BusinessDataServiceHelper.loadSingle("ricc_log", "id", qFilters);
                ShowParameterUtil.showLog(log.get("id"),this.getView());
            }else{
                QFilter qFilter = new QFilter("taskid", "=", getTaskId());
                ShowParameterUtil.showLogs(this.getView(),qFilter);
            }
        }
    }

    @Override
    public JobFormInfo buildJobFormInfo() {
        return null;
    }

    // Returns false and shows a notification when no list rows were passed in. Callers should stop
    // building the job in that case.
    public boolean checkCustParams() {
        ListSelectedRowCollection selectRows = this.getSelectRows();
        if (selectRows.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先勾选数据。","CommonPacketProgressFormPlugin_1","sys-ricc-formplugin",new Object[0]));
            return false;
        }
        return true;
    }

    public ListSelectedRowCollection getSelectRows() {
        return ListSelectedRowCollection.deSerialize(this.getSelectRowsStr());
    }

    public String getSelectRowsStr() {
        // A missing or empty parameter becomes "[]", so deserialization always receives a valid
        // empty collection instead of null.
        String selectedRowStr = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_SELECTROWS);
        if (StringUtils.isEmpty(selectedRowStr))
            return "[]";
        return selectedRowStr;
    }

    /**
     * 刷新列表
     */
    @Override
    public void notifyBeforeClosed(IFormView view) {
        IFormView parentView = view.getParentView();

        if (parentView != null) {
            // The parent is refreshed only when it has a "billlistap" list control. sendFormAction
            // then pushes that refresh to the parent view, because this view is the one closing.
            BillList billlist = parentView.getControl("billlistap");
            if (billlist != null) {
                billlist.refresh();
                view.sendFormAction(parentView);
            }
        }
    }

}
