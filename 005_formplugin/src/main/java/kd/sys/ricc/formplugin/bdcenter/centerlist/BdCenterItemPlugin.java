/*
 * Keeps the scheme entry grid of a data center record in step with each referenced scheme's stored
 * enable flag, and lets users enable, disable or run the scheme in a selected row. The isc_execute
 * operation is checked in beforeDoOperation and confirmed by the user; confirmCallBack then sends
 * a data-copy scheme to startDataCopyTrigger or a service-flow scheme to startFlow, and writes a
 * run log. Flow runs that need input open modal forms, and closedCallBack resumes them with
 * parseAndStartFlow or opens the instance list. The plugin keeps no instance fields: all shared
 * state lives in the form model and the grid's current selection.
 */
package kd.sys.ricc.formplugin.bdcenter.centerlist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sys.ricc.common.isc.IscJson;
import kd.sys.ricc.common.util.ImplOrderUtil;
import kd.sys.ricc.common.util.ImportTemplateChangeUtil;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据中心
 */
public class BdCenterItemPlugin extends AbstractBasePlugIn implements IDataModelChangeListener, BeforeF7SelectListener {

    private static final String FIELD_GROUP = "group";//拖拽项-分组
    private static final String FIELD_ORDER = "orderfield";//拖拽项-顺序

    private static final String ENTITYID_TREE = "ricc_basedata_tree";//基础资料树
    /**
     * Operation key that launches the selected scheme; beforeDoOperation compares it without
     * regard to case.
     */
    public static final String ISC_EXECUTE = "isc_execute";
    public static final String ISC_SERVICE_FLOW = "isc_service_flow";
    /**
     * Serves as an isctype value and as the entity loaded to read the trigger record.
     */
    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
    public static final String TRIGGER_TYPE = "trigger_type";
    public static final String TRIGGER_ID = "triggerId";
    /**
     * Callback id that links the confirm box shown in beforeDoOperation to confirmCallBack.
     */
    public static final String BTN_EXECUTE_CONFIRM = "btn_execute_confirm";
    public static final String FLOW_ID = "flow_id";
    public static final String ISC_SERVICE_FLOW_R = "isc_service_flow_r";
    /**
     * Close-callback action ids; closedCallBack uses them to tell which modal form has just
     * closed.
     */
    public static final String EXECUTE_FLOW_EVENT = "execute_flow_event";
    public static final String GET_FLOW_PARAMS = "get_flow_params";
    /**
     * Compared with both the trigger's trigger_type and the released flow's init_mode to pick the
     * event-driven path.
     */
    public static final String EVENT = "event";
    public static final String RICC_BASEDATA_LOG = "ricc_basedata_log";
    public static final String SCHEME = "scheme";
    public static final String RICC_SCHEMEENTRY = "ricc_schemeentry";
    /**
     * Per-row entry column that mirrors the referenced scheme's enable value; "1" is treated as
     * enabled.
     */
    public static final String ENTRYSTATUS = "entrystatus";
    public static final String ENABLEENTRY = "enableentry";
    public static final String ISCTYPE = "isctype";
    public static final String CATEGORY = "category";

    /**
     * Field holding the page entry parameters, plus the form opened to edit them.
     */
    private static final String PAGE_ENTER_PARAM = "pageenterparam";
    private static final String PAGE_ENTER_PARAM_BILL = "ricc_pageenterparam";
    // 页面进入参数弹窗回调
    private static final String PAGE_ENTER_PARAM_CALLBACKID = "pageenterparamCloseCallBack";
    public static final String PAGE = "page";

    /**
     * The scheme F7 gets a view-detail hook and the import template F7 gets this plugin as its
     * select listener, which routes it to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{PAGE_ENTER_PARAM});
        BasedataEdit scheme = this.getControl(SCHEME);
        // 服务流程类型的方案查看详情时，打开服务流程详情页面
        scheme.addBeforeF7ViewDetailListener(event -> {
            String iscType = (String) getModel().getValue(ISCTYPE);
            // For service-flow schemes, the default detail view is cancelled and the flow is
            // opened as a view-only bill in a new main tab.
            if (ISC_SERVICE_FLOW.equals(iscType)) {
                event.setCancel(true);
                BillShowParameter showParameter = new BillShowParameter();
                // 单据id
                showParameter.setPkId(event.getPkId());
                // 详情页面
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setBillTypeId(ISC_SERVICE_FLOW);
                showParameter.setFormId(ISC_SERVICE_FLOW);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }

        });
        //导入模板选择过滤
        BasedataEdit fieldEdit = this.getView().getControl("importtemplate");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * The current pageenterparam value is passed to the dialog as "enterParams"; the result comes
     * back through closedCallBack under PAGE_ENTER_PARAM_CALLBACKID.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        if (PAGE_ENTER_PARAM.equals(controlKey)) {
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter(PAGE_ENTER_PARAM_BILL, null);
            parameter.setCustomParam("enterParams", this.getModel().getValue(PAGE_ENTER_PARAM));
            parameter.setCloseCallBack(new CloseCallBack(this,
                    PAGE_ENTER_PARAM_CALLBACKID));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Shows the missing-scheme error at most once, because it returns on the first empty row, and
     * skips the check for forms opened in ADDNEW status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection schemeEntries = getModel().getEntryEntity(RICC_SCHEMEENTRY);
        if (!schemeEntries.isEmpty() && !"ADDNEW".equals(this.getView().getFormShowParameter().getStatus().name())) {
            for (DynamicObject entry : schemeEntries) {
                if (entry.get(SCHEME) == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("分录中存在方案为空，请先到【同步方案配置】界面导入方案", "BdCenterItemPlugin_0", "sys-ricc-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * The whole import-template refresh is left to ImportTemplateChangeUtil, which gets the
     * current view.
     */
    @Override
    public void afterLoadData(EventObject e) {
        //查询模板说Id改变
        ImportTemplateChangeUtil.importTemplateIdChange(this.getView());
    }

    /**
     * Refreshes every row's entrystatus from the stored schemes before display, so the grid shows
     * current enable flags and not the values saved with this record.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(RICC_SCHEMEENTRY);
        //分录设置行状态
        batchSetEntryRowStatus(entryEntity);

        //修改当前数据路由，仅在同步菜单打开
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        // The data router label is filled only when the opener passed isSynOpen; its text comes
        // from the evnurl custom parameter.
        if (customParam.containsKey("isSynOpen")) {
            String evnurl = (String) this.getView().getFormShowParameter().getCustomParam("evnurl");
            Label label = this.getView().getControl("datarouter");
            label.setText(String.format(ResManager.loadKDString("当前数据中心--> %s", "BdCenterItemPlugin_16", "sys-ricc-formplugin", new Object[0]), evnurl));

        }
        // The setValue calls above would otherwise mark the form as modified even though the user
        // changed nothing.
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 分录设置行状态
     *
     * @param entryEntity
     */
    private void batchSetEntryRowStatus(DynamicObjectCollection entryEntity) {
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryOne = entryEntity.get(i);
            DynamicObject scheme = (DynamicObject) entryOne.get(SCHEME);
            if (!Objects.isNull(scheme)) {
                setEntryRowStatus(scheme, i);
            }
        }
    }


    /**
     * Runs the same group-based ordering for a new record as a later group change would.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //按分组设置顺序
        ImplOrderUtil.groupChange(this.getView(), FIELD_ORDER, FIELD_ORDER, ENTITYID_TREE);
    }

    /**
     * Each field key is checked on its own. For scheme, only the first ChangeData is used, so if
     * rows 2 and 5 change in one batch only row 2's entrystatus is refreshed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(FIELD_GROUP, fieldKey)) {
            //分组改变时更新顺序
            ImplOrderUtil.groupChange(this.getView(), FIELD_ORDER, FIELD_ORDER, ENTITYID_TREE);
        }
        if (StringUtils.equals(SCHEME, fieldKey)
                && e.getChangeSet().length > 0
        ) {
            ChangeData[] changeData = e.getChangeSet();
            //更新数据状态行状态
            int rowIndex = changeData[0].getRowIndex();
            DynamicObject selectedDy = (DynamicObject) changeData[0].getNewValue();
            // A scheme that was cleared leaves the row's entrystatus unchanged. Returning here
            // skips no other branch, because the field key is scheme and matches none of them.
            if (Objects.isNull(selectedDy)) return;
            setEntryRowStatus(selectedDy, rowIndex);
        }

        if (StringUtils.equals(PAGE, fieldKey)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            PageChangeUtil.pageChangeEvent(newValue, this.getView());
        }

        if (StringUtils.equals("importtemplate", fieldKey)) {
            DynamicObject importChange = (DynamicObject) e.getChangeSet()[0].getNewValue();
            ImportTemplateChangeUtil.importTemplateChangeId(importChange,this.getView());

        }
    }

    /**
     * 更新数据状态行状态
     *
     * @param selectedScheme
     * @param rowIndex
     */
    private void setEntryRowStatus(DynamicObject selectedScheme, int rowIndex) {
        DynamicObject schemeDy = BusinessDataServiceHelper.loadSingleFromCache(selectedScheme.getPkValue(), selectedScheme.getDynamicObjectType().getName());
        String status = schemeDy.getString("enable");
        this.getView().getModel().setValue(ENTRYSTATUS, status, rowIndex);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // The status field is set before the operation runs: "C" for save, "A" for delete or
        // modify.
        if ("save".equals(opKey)) {
            this.getModel().setValue("status", "C");
        }
        if ("delete".equals(opKey) || "modify".equals(opKey)) {
            this.getModel().setValue("status", "A");
        }
        if (ISC_EXECUTE.equalsIgnoreCase(opKey)) {
            EntryGrid grid = getView().getControl(RICC_SCHEMEENTRY);
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的方案。", "BdCenterItemPlugin_2", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            // Only selectRows[0] is checked; confirmCallBack likewise runs only that row. If rows
            // 1 and 4 are selected, only the one listed first is checked and executed.
            int selectedNum = selectRows[0];
            String status = (String) this.getView().getModel().getValue(ENTRYSTATUS, selectedNum);
            // "1" is the value modifyStatus writes for enableentry, so any other status, including
            // null, blocks execution.
            if (!"1".equalsIgnoreCase(status)) {
                this.getView().showErrorNotification(ResManager.loadKDString("勾选的方案已被禁用，请先启用后再试！", "BdCenterItemPlugin_3", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_EXECUTE_CONFIRM, this);
            this.getView().showConfirm(ResManager.loadKDString("即将启动选定方案进行数据同步，确定继续吗？", "BdCenterItemPlugin_4", "sys-ricc-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        }

        if (ENABLEENTRY.equalsIgnoreCase(opKey) ||
                "disableentry".equalsIgnoreCase(opKey)) {
            EntryGrid grid = getView().getControl(RICC_SCHEMEENTRY);
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的方案。", "BdCenterItemPlugin_2", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            // modifyStatus saves the scheme records themselves, so the entrystatus edits it makes
            // on this form are marked unchanged afterwards.
            modifyStatus(selectRows, opKey);
            getView().getModel().setDataChanged(false);
        }

    }

    /**
     * 分录中启用禁用改变状态
     *
     * @param selectRows
     */
    private void modifyStatus(int[] selectRows, String opKey) {
        //执行修改方案enable状态
        String statusName = ENABLEENTRY.equalsIgnoreCase(opKey) ? ResManager.loadKDString("启用", "BdCenterItemPlugin_5", "sys-ricc-formplugin", new Object[0]) : ResManager.loadKDString("禁用", "BdCenterItemPlugin_6", "sys-ricc-formplugin", new Object[0]);
        // Target flag: "1" for enableentry and "0" for disableentry, the same values
        // beforeDoOperation checks.
        String changeStatus = ENABLEENTRY.equalsIgnoreCase(opKey) ? "1" : "0";
        for (int i = 0; i < selectRows.length; i++) {
            String status = (String) this.getView().getModel().getValue(ENTRYSTATUS, selectRows[i]);
            //状态相等，不进行操作
            if (changeStatus.equalsIgnoreCase(status)) {
                continue;
            }

            DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue(SCHEME, selectRows[i]);
            if (scheme == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案为空，请先到【同步方案配置】界面导入方案", "BdCenterItemPlugin_7", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            String entityName = scheme.getDynamicObjectType().getName();
            // Loads a fresh copy, not the cached one, because this object is changed and saved.
            DynamicObject schemeDy = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), scheme.getDynamicObjectType().getName());
            schemeDy.set("enable", changeStatus);
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", entityName, new DynamicObject[]{schemeDy}, null);

            if (!operationResult.isSuccess()) {
                //失败时展示所有失败信息即可
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("勾选的第%1$s行数据，%2$s失败！%3$s", "BdCenterItemPlugin_8", "sys-ricc-formplugin", new Object[0]),
                        selectRows[i],
                        statusName,
                        operationResult.getAllErrorOrValidateInfo().toString()
                ));
                return;
            }
            //更新entry中对应的状态
            this.getView().getModel().setValue(ENTRYSTATUS, changeStatus, selectRows[i]);
        }
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功！", "BdCenterItemPlugin_9", "sys-ricc-formplugin", new Object[0]), statusName));
    }

    /**
     * Acts only when the execute confirm box is answered Yes. It reads the grid selection again
     * and dispatches on the row's isctype; other types start nothing but are still logged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (BTN_EXECUTE_CONFIRM.equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())
        ) {
            EntryGrid grid = getView().getControl(RICC_SCHEMEENTRY);
            int[] selectRows = grid.getSelectRows();
            //只取第一行操作
            int selectedNum = selectRows[0];
            DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue(SCHEME, selectedNum);
            if (Objects.isNull(scheme)) {
                this.getView().showErrorNotification(ResManager.loadKDString("勾选的方案可能被删除，请重新刷新页面重试！", "BdCenterItemPlugin_10", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            String isctype = (String) this.getView().getModel().getValue(ISCTYPE, selectedNum);
            if (ISC_DATA_COPY_TRIGGER.equalsIgnoreCase(isctype)) {
                startDataCopyTrigger(scheme);
            } else if (ISC_SERVICE_FLOW.equalsIgnoreCase(isctype)) {
                startFlow(scheme);
            }

            // Runs after either start path whatever its outcome, because those methods report
            // failures through notifications and return nothing.
            recvordLog(scheme, isctype);
        }
    }

    /**
     * 开始数据复制流程
     *
     * @param scheme
     */
    private void startDataCopyTrigger(DynamicObject scheme) {
        Object pk = scheme.get("id");
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(pk, ISC_DATA_COPY_TRIGGER);
        if (EVENT.equals(trigger.getString(TRIGGER_TYPE))) {
            eventTrigger(trigger);
        } else {
            manualTrigger(trigger);
        }
    }

    /**
     * 事件触发
     *
     * @param trigger 复制触发器实体
     */
    private void eventTrigger(DynamicObject trigger) {
        Map<String, Object> params = new HashMap<>(1);
        params.put(TRIGGER_ID, trigger.getPkValue());
        FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("isc_event_trigger_param", ShowType.Modal, params, null, null);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 手工触发
     *
     * @param trigger 复制触发器数据
     */
    private void manualTrigger(DynamicObject trigger) {
        String number = trigger.getString("number");
        Map<String, Object> params = new HashMap<>(1);
        params.put(TRIGGER_ID, trigger.getPkValue());
        boolean isSingleMode = trigger.getDynamicObjectCollection("params_entryentity").isEmpty();
        if (isSingleMode) {
            try {
                //noinspection unchecked
                Map<String, Object> resMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService", "start", new Object[]{number, params, null});
                // The flag is read through toString and parseBoolean, so Boolean true and the
                // string "true" both count as success, and any other value counts as failure.
                if (Boolean.parseBoolean(resMap.get("success").toString())) {
                    this.getView().showSuccessNotification((String) resMap.get("msg"));

                    String executionNumber = (String) resMap.get("execution_number");
                    List<QFilter> qFilterList = new ArrayList<>(1);
                    qFilterList.add(new QFilter("number", "=", executionNumber));

                    // The execution list is filtered to the execution_number returned by the
                    // service and shown as a 1200 by 600 modal.
                    ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("isc_data_copy_execution", "bos_list", ShowType.Modal,
                            null, qFilterList, "", "");

                    StyleCss style = new StyleCss();
                    style.setWidth("1200");
                    style.setHeight("600");
                    listShowParameter.getOpenStyle().setInlineStyleCss(style);

                    this.getView().showForm(listShowParameter);
                } else {
                    this.getView().showErrorNotification((String) resMap.get("msg"));
                }
            } catch (Exception e) {
                // Any exception from the service call or from reading its result is shown as an
                // error notification, so a start failure does not propagate out of this method.
                this.getView().showErrorNotification(e.getMessage());
            }
        } else {
            BillShowParameter p = new BillShowParameter();
            p.setFormId("isc_data_copy_execution");
            p.setCustomParams(params);
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(p);
        }
    }

    /**
     * 开始流程
     *
     * @param scheme
     */
    private void startFlow(DynamicObject scheme) {
        long pk = scheme.getLong("id");
        DynamicObject releasedFlow = findReleasedFlow(pk);
        if (Objects.isNull(releasedFlow)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选流程未发布！", "BdCenterItemPlugin_11", "sys-ricc-formplugin", new Object[0]));
            return;
        }
        long releasedFlowId = releasedFlow.getLong("id");
        if (releasedFlowId <= 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选流程未发布！", "BdCenterItemPlugin_11", "sys-ricc-formplugin", new Object[0]));
            return;
        }

        // 读取已发布流程元数据
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(releasedFlowId, ISC_SERVICE_FLOW_R);
        String type = cfg.getString("init_mode");
        String json = cfg.getString("define_json_tag");
        //noinspection unchecked
        Map<String, Object> define = (Map<String, Object>) IscJson.toObject(json);

        // 判断触发类型：事件触发，还是手工触发
        if (EVENT.equalsIgnoreCase(type)) {
            executeFlowEvent(pk, define);
        } else {
            executeFlowManual(releasedFlowId, define);
        }

    }

    /**
     * 事件触发流程
     *
     * @param pk
     * @param define
     */
    private void executeFlowEvent(Long pk, Map<String, Object> define) {
        // 从流程元数据中获取触发参数变量值
        Map<String, Object> params = getOpenEventParamFromDiagram(define, pk);
        FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("isc_sf_event_param", ShowType.Modal, params, null, null);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, EXECUTE_FLOW_EVENT));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 手工触发流程
     *
     * @param releasedFlowId
     * @param define
     */
    private void executeFlowManual(long releasedFlowId, Map<String, Object> define) {
        List<Map<String, Object>> inputList = getInputVariablesFromDiagram(define);
        if (!inputList.isEmpty()) {
            Map<String, Object> params = new HashMap<>(2);
            params.put(FLOW_ID, releasedFlowId);
            params.put("params", inputList);
            FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("isc_sf_manual_params", ShowType.Modal, params, ResManager.loadKDString("设置参数值", "BdCenterItemPlugin_12", "sys-ricc-formplugin", new Object[0]), null);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, GET_FLOW_PARAMS));
            this.getView().showForm(formShowParameter);
        } else {
            // 获取流程编号
            DynamicObject flowDy = BusinessDataServiceHelper.loadSingle(releasedFlowId, ISC_SERVICE_FLOW_R);
            if (Objects.isNull(flowDy)) {
                this.getView().showErrorNotification(ResManager.loadKDString("对应的服务流程没找到，可能已经被删除，请刷新页面重试！", "BdCenterItemPlugin_13", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            String number = flowDy.getString("number");
            Object[] objects = new Object[]{number};
            // This success message follows invokeFlowService, which already shows its own success
            // message. On this path the user therefore sees two notifications when the flow starts.
            if (invokeFlowService(objects)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("流程已触发！", "BdCenterItemPlugin_14", "sys-ricc-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 查找流程已发布版本
     *
     * @param flowId
     * @return
     */
    public static DynamicObject findReleasedFlow(long flowId) {
        DynamicObject releaseFLow = null;
        QFilter[] qFilters = new QFilter[]{
                new QFilter("flow", "=", flowId)
        };

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ISC_SERVICE_FLOW_R, "id,init_mode,name,number", qFilters, "createtime DESC, version DESC", 1);
        if (dynamicObjects.length > 0) {
            releaseFLow = dynamicObjects[0];
        }
        return releaseFLow;
    }

    /**
     * 从流程元数据图中获取开始事件参数
     *
     * @param define
     * @param releasedFlowId
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getOpenEventParamFromDiagram(Map<String, Object> define, long releasedFlowId) {
        Map<String, Object> diagram = (Map<String, Object>) define.get("diagram");
        Collection<Map<String, Object>> nodes = ((Map) diagram.get("nodes")).values();
        Iterator<Map<String, Object>> nodeIterator = nodes.iterator();
        Map<String, Object> params = new HashMap<>(3);
        params.put(FLOW_ID, releasedFlowId);
        params.put("meta", 0L);
        params.put("node", null);
        while (nodeIterator.hasNext()) {
            Map<String, Object> item = nodeIterator.next();
            String type = (String) item.get("type");
            if ("EventStarter".equalsIgnoreCase(type)) {
                params.put("meta", item.get("data_schema"));
                params.put("node", item);
                break;
            }
        }

        return params;
    }

    /**
     * 从流程中获取采集用变量参数输入变量列表
     *
     * @param define
     * @return
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getInputVariablesFromDiagram(Map<String, Object> define) {
        ArrayList<Map<String, Object>> variables = (ArrayList<Map<String, Object>>) define.get("variables");
        Iterator<Map<String, Object>> variablesIterator = variables.iterator();
        List<Map<String, Object>> list = new ArrayList<>(variables.size());
        while (variablesIterator.hasNext()) {
            Map<String, Object> item = variablesIterator.next();
            Boolean input = (Boolean) item.get("is_input");
            if (Boolean.TRUE.equals(input)) {
                Map<String, Object> m = new HashMap<>(6);
                m.put("name", item.get("name"));
                m.put("class_type", String.valueOf(item.get(CATEGORY)).toLowerCase());
                m.put("type", item.get("type"));
                m.put(CATEGORY, String.valueOf(item.get(CATEGORY)).toLowerCase());
                m.put("is_array", item.get("is_array"));
                m.put("init_value", new String[]{(String) item.get("init_value")});
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Resumes whichever modal just closed, based on the action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        if (GET_FLOW_PARAMS.equals(action)) {
            parseAndStartFlow(data);
        } else if (EXECUTE_FLOW_EVENT.equals(action) && "success".equals(data)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!", "BdCenterItemPlugin_15", "sys-ricc-formplugin", new Object[0]));
            openFlowInstList(null);
        } else if (PAGE_ENTER_PARAM_CALLBACKID.equals(action)) {
            Object returnData = evt.getReturnData();
            // A null return, such as closing the dialog without confirming, leaves the field
            // unchanged; the "isEmpty" marker clears it, and any other value is stored.
            if (returnData!=null){
                if ("isEmpty".equals(returnData.toString())) {
                    this.getModel().setValue(PAGE_ENTER_PARAM, null);
                }else {
                    this.getModel().setValue(PAGE_ENTER_PARAM, returnData);
                }
            }
        }
    }

    /**
     * 解析变量列表然后触发流程
     *
     * @param returnData
     */
    @SuppressWarnings({"unchecked"})
    private void parseAndStartFlow(Object returnData) {
        if (returnData instanceof Map) {
            Map<String, Object> resMap = (Map<String, Object>) returnData;
            long flowId = Long.parseLong((String) resMap.get(FLOW_ID));
            List<Map<String, Object>> values = (List<Map<String, Object>>) resMap.get("values");
            //根据当前已发布流程id ，获取工单流程编号
            DynamicObject flowDy = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW_R);
            if (Objects.isNull(flowDy)) {
                this.getView().showErrorNotification(ResManager.loadKDString("对应的服务流程没找到，可能已经被删除，请刷新页面重试！", "BdCenterItemPlugin_13", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            String number = flowDy.getString("number");
            Object[] objects = new Object[]{number, values};
            invokeFlowService(objects);
        }
    }

    /**
     * 调用流程触发服务
     *
     * @param objects
     */
    private boolean invokeFlowService(Object[] objects) {
        try {
            Long restId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start", objects);

            List<QFilter> qFilterList = new ArrayList<>(1);
            qFilterList.add(new QFilter("id", "=", restId));
            openFlowInstList(qFilterList);

            this.getView().showSuccessNotification(ResManager.loadKDString("已经提交流程执行!", "BdCenterItemPlugin_15", "sys-ricc-formplugin", new Object[0]));
            return true;
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            return false;
        }
    }

    /**
     * 跳转工单实例列表
     *
     * @param qFilterList 过滤条件
     */
    private void openFlowInstList(List<QFilter> qFilterList) {
        ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("isc_sf_proc_inst", "bos_list", ShowType.Modal,
                null, qFilterList, "", "");

        StyleCss style = new StyleCss();
        style.setWidth("1200");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);

        this.getView().showForm(listShowParameter);
    }

    /**
     * 记录日志
     *
     * @param scheme  方案
     * @param isctype 类型
     */
    private void recvordLog(DynamicObject scheme, String isctype) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(SCHEME, "=", scheme.getPkValue())
        };
        DynamicObject basedataLog = BusinessDataServiceHelper.loadSingleFromCache(RICC_BASEDATA_LOG, qFilters);
        if (Objects.isNull(basedataLog)) {
            basedataLog = BusinessDataServiceHelper.newDynamicObject(RICC_BASEDATA_LOG);
            basedataLog.set(SCHEME, scheme);
            basedataLog.set(ISCTYPE, isctype);
            basedataLog.set("billno", scheme.getString("number"));
        }
        basedataLog.set("optime", System.currentTimeMillis());
        OperationServiceHelper.executeOperate("save", RICC_BASEDATA_LOG, new DynamicObject[]{basedataLog}, (OperateOption) null);
    }


    /**
     * The import template lookup is blocked with a tip until a page is chosen. After that it shows
     * only templates whose bizobject number equals the page's number.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 绑定查询条件
        String fieldName = event.getProperty().getName();
        boolean equalsImportTemplate = StringUtils.equals(fieldName, "importtemplate");
        if (equalsImportTemplate) {
            //查询模板限制当前页面
            DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
            if (page == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择配置表单", "BdCenterItemPlugin_17", "sys-ricc-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            String billNumber = page.getString("number");
            QFilter filter = new QFilter("bizobject.number", "=", billNumber);

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }

    }

}
