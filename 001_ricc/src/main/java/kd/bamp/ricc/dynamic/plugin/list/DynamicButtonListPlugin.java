/*
 * Adds "new" and "add to transfer packet" buttons to a dynamically configured list and handles
 * their clicks, callbacks and the detail forms opened from the list. afterCreateNewData puts the
 * buttons on the toolbar, and itemClick sends clicks either to a modal pair-selection form or to
 * the packet check. Modal forms report back through closedCallBack, keyed by action id. For form
 * ids in EXCEPTION_FORM_MAP, hyperlink clicks (and "new" on botp_writebackrule) are cancelled and
 * opened through openForm, which keeps opened page ids in the page cache so reopening the same
 * record activates the existing page.
 */
package kd.bamp.ricc.dynamic.plugin.list;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bamp.ricc.dynamic.adapter.SelectedIdsAdapter;
import kd.bamp.ricc.util.CommonUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 动态报表列表插件
 *
 */
public class DynamicButtonListPlugin extends DynamicListPlugin {

    /**
     * Resource project for every localized string in this class except the error text in
     * openDynamicSchemeConfig, which uses another project.
     */
    private static final String BAMP_RICC_DYNAMIC = "bamp-ricc-dynamic";
    private Log log = LogFactory.getLog(this.getClass());

    /**
     * Page-cache key of a JSON map from "record id + form id" keys to page ids of forms opened by
     * openForm.
     */
    private static final String OPENBILLMAP = "openBillMap";
    private static final String TOOLBARAP = "toolbarap";
    private static final String ADDATAPACKT_KEY = "add_datapacket";
    private static final String NEW_BOTP_KEY = "new_botp";
    /**
     * Callback id of the import-parameter popup; closedCallBack matches it case-sensitively, while
     * the other action ids are matched ignoring case.
     */
    private static final String IMPORT_PARAM_ACTIONID = "importParamActionId";
    /**
     * Attached to every form opened through openForm, but to bills opened from the list only when
     * canAddPacket is true.
     */
    private static final String LISTEN_TO_SAVE_PLUGIN = "kd.bamp.ricc.dynamic.plugin.edit.ListenToSavePlugin";

    /**
     * Maps a list's riccFormId to the form opened in place of its own editor; both process lists
     * share one scheme form.
     */
    private static final Map<String, String> EXCEPTION_FORM_MAP = new HashMap<>();
    static {
        EXCEPTION_FORM_MAP.put("botp_writebackrule", "botp_writebackruleedit");
        EXCEPTION_FORM_MAP.put("wf_processdefinition", "wf_processconfig_scheme");
        EXCEPTION_FORM_MAP.put("bpm_processmanage", "wf_processconfig_scheme");
        EXCEPTION_FORM_MAP.put("perm_operationruleassign", "perm_operationrule_edit");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮的点击监听
        this.addItemClickListeners(new String[] { ADDATAPACKT_KEY });
        this.addItemClickListeners(new String[] { NEW_BOTP_KEY });
        this.addItemClickListeners(new String[] { TOOLBARAP });
    }


    /**
     * Item keys are matched ignoring case; any other key does nothing here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        // 添加到传输包按钮：添加前校验
        if (ADDATAPACKT_KEY.equalsIgnoreCase(evt.getItemKey())) {
            this.checkAndOpenPacketForm();
        }
        // 新增按钮：打开规则对选择页面
        else if (NEW_BOTP_KEY.equalsIgnoreCase(evt.getItemKey())) {
            // 打开环境选择表单
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("botp_newconvertpath");
            // Action id "new_botp" routes the result to afterShowNewBOTPForm, which reads
            // SourceBill and TargetBill from it.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "new_botp"));
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * Hands the focused row's pk id, number and name and the cached "org" to the bill, then the
     * base class adds ServiceAppId and may activate a native page.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        BillShowParameter billShowParam = e.getParameter();
        //添加到传输包的权限挂载插件
        if(canAddPacket()){
            billShowParam.addCustPlugin(LISTEN_TO_SAVE_PLUGIN);
        }

        // 获取选中的行
        ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
        // The pk id is passed even when no current row info exists, so riccSelectedId can be set
        // while number and name are absent.
        Object selectId = ((IListView) this.getView()).getFocusRowPkId();

        // 传值给子页面
        billShowParam.setCustomParam("riccSelectedId", selectId);
        if (selectedRow != null) {
            billShowParam.setCustomParam("riccSelectedNumber", selectedRow.getNumber());
            billShowParam.setCustomParam("riccSelectedName", selectedRow.getName());
        }

        //在创建新单据时，带入组织和默认带入的参数到详细页面
        billShowParam.setCustomParam("createOrg", getPageCache().get("org"));
        // putAll runs after the values above, so a list custom parameter with the same key, such
        // as createOrg, replaces them.
        billShowParam.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
        //做其他业务
        super.beforeShowBill(e);
        
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置忽略超链接
        this.getPageCache().put("ignoreHyperLink", "true");

        /**
         * 添加自定义按钮
         */
        Container toolbar = (Container) this.getView().getControl(TOOLBARAP);
        // 工具栏
        if (!Objects.isNull(toolbar)) {
            List<Map<String, Object>> items = new ArrayList<>();
            // The "new" button is added only for the botp_crlist list; the packet button is added
            // whenever the toolbar exists.
            Object customFormId = this.getView().getFormShowParameter().getCustomParam("riccFormId");
            // 业务规则转换对时显示：新增、添加到传输包
            if ("botp_crlist".equals(customFormId)) {
                // Id and key both equal NEW_BOTP_KEY so itemClick's key match finds this button.
                BarItemAp newBotp = new BarItemAp();
                newBotp.setId(NEW_BOTP_KEY);
                newBotp.setKey(NEW_BOTP_KEY);
                newBotp.setName(new LocaleString(
                        ResManager.loadKDString("新增", "DynamicButtonListPlugin_5", BAMP_RICC_DYNAMIC, new Object[0])));
                Map<String, Object> controlNew = newBotp.createControl();
                items.add(controlNew);
            }

            BarItemAp addDataPacket = new BarItemAp();
            addDataPacket.setId(ADDATAPACKT_KEY);
            addDataPacket.setKey(ADDATAPACKT_KEY);
            addDataPacket.setName(new LocaleString(
                    ResManager.loadKDString("添加到传输包", "DynamicButtonListPlugin_6", BAMP_RICC_DYNAMIC, new Object[0])));
            // Hover tooltip explaining why the packet button may be locked.
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString(
                    "当前环境不支持添加到传输包时，按钮会被锁定，如需支持请到实施配置中心【基础设置】->【参数设置】修改环境管控配置，打开支持添加到传输包开关。",
                    "DynamicButtonListPlugin_9", BAMP_RICC_DYNAMIC, new Object[0])));
            tips.setType("text");
            tips.setShowIcon(false);
            tips.setTriggerType("hover");
            addDataPacket.setCtlTips(tips);

            Map<String, Object> controlDataPacket = addDataPacket.createControl();
            items.add(controlDataPacket);

            // Both items go in one call; for botp_crlist the order is "new" then "add to transfer
            // packet".
            toolbar.addControls(items);

            // The packet button is disabled unless the list was opened with canAddPacket true.
            this.getView().setEnable(this.canAddPacket(), ADDATAPACKT_KEY);
        }

    }

    /**
     * A missing canAddPacket parameter means false; a present value is unboxed as a Boolean.
     */
    private boolean canAddPacket() {
        Object canAddPacket =  getView().getFormShowParameter().getCustomParam("canAddPacket");
        if (canAddPacket != null) {
            return (boolean) canAddPacket;
        }
        return false;
    }


    /**
     * 动态列表点击添加到传输包按钮后，校验传输包是否可用&勾选的单据是否可传
     *
     */
    public void checkAndOpenPacketForm() {
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
        String importType = (String) this.getView().getFormShowParameter().getCustomParam("importType");

        // 获取勾选的行
        ListSelectedRowCollection listSelectedRows = SelectedIdsAdapter.getSelectedRows(formId,this.getView());
        // 选择的excel模板，验证动态表单中是否开放导入模板id
        if ("excel".equals(importType) && !CommonUtil.isOpenImportTemplateId()) {
            this.getView().showErrorNotification(CommonUtil.getImportTemplateTips());
            return;
        }
        // A null and an empty selection both end in the tip below.
        if (listSelectedRows != null && !listSelectedRows.isEmpty()) {

            String custParamPage = (String) this.getView().getFormShowParameter().getCustomParam("custParamPage");
            //有导入参数填写的弹窗
            if (custParamPage != null && !"".equals(custParamPage)) {
                this.openImportParamsForm(custParamPage);
            }
            //无导入参数的直接打开传输包列表页面
            else {
                CommonUtil.openSelectPacketForm(listSelectedRows, this.getView().getPageId(), null, this.getView(),
                        this.getPluginName());
            }
        }
        // 如果没有勾选，列表提示
        else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要传输的数据！",
                    "DynamicButtonListPlugin_7", BAMP_RICC_DYNAMIC, new Object[0]));
        }
    }

    /**
     * 打开导入参数弹窗（特殊类自定义）
     *
     * @param custParamPage
     */
    private void openImportParamsForm(String custParamPage) {
        // The popup uses this list's service app id, except ricc_vchimportparam, which uses "ricc"
        // and also gets a serialized vch_filter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(custParamPage);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        if ("ricc_vchimportparam".equals(custParamPage)) {
            formShowParameter.setAppId("ricc");
            // 获取vch_filter
            try {
                // Loads the voucher template plugin by class name and calls its beforeF7Select
                // reflectively with a synthetic event for an "org" field at row 0.
                Class<?> clazz = TypesContainer
                        .getOrRegister("kd.fi.ai.formplugin.ImportVchTemplatePlugin");
                Method method = clazz.getMethod("beforeF7Select", new Class[] { BeforeF7SelectEvent.class });
                FieldEdit fieldEdit = new FieldEdit();
                fieldEdit.setKey("org");
                BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(fieldEdit, 0, null);
                // The event starts with a fresh ListShowParameter; the filter is read from
                // whatever list parameter the event holds after the call.
                beforeF7SelectEvent.setFormShowParameter(new ListShowParameter());
                method.invoke(clazz.newInstance(), new Object[] { beforeF7SelectEvent });

                beforeF7SelectEvent.getCustomQFilters();

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qfilterList = filterParam.getQFilters();
                // Only the first QFilter is forwarded, as its serialized string.
                formShowParameter.setCustomParam("vch_filter", qfilterList.get(0).toSerializedString());
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                    | InvocationTargetException e) {
                log.error(
                        "PacketImportParamsFormPlugin.beforeF7Select error: " + e);
                formShowParameter.setCustomParam("vch_filter", "");
            }
        }

        formShowParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_PARAM_ACTIONID));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base class runs first; the packet and pair-selection callbacks are handled below.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("new_botp".equalsIgnoreCase(actionId)) {
            this.afterShowNewBOTPForm(closedCallBackEvent);
        } else if ("select_packet".equalsIgnoreCase(actionId)) {
            this.afterReturnPacketForm(closedCallBackEvent);
        }
        //导入参数弹窗返回
        if (IMPORT_PARAM_ACTIONID.equals(actionId)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> custParam = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A null return only logs an error; the packet list is not opened.
            if (custParam == null) {
                log.error("导入参数动态表单回调参数为空");
                return;
            }
            // 获取选择的id
            String formId = (String) this.getView().getFormShowParameter()
                    .getCustomParam("riccFormId");
            // Rows are read again at callback time, so the selection current when the popup closes
            // is used.
            ListSelectedRowCollection listSelectedRows = SelectedIdsAdapter.getSelectedRows(formId,this.getView());
            CommonUtil.openSelectPacketForm(listSelectedRows, this.getView().getPageId(), custParam, this.getView(),
                    this.getPluginName());
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class runs first and may switch this list's app id to ricc for import or export
        // operations.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
        //新增按钮
        if ("new".equals(operateKey) && "botp_writebackrule".equals(formId)) {
            args.setCancel(true);
            formId = EXCEPTION_FORM_MAP.get(formId);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            // An empty selectId gives openForm the key "NEW_botp_writebackruleedit", so a second
            // "new" activates the already open page.
            this.openForm(formId, "", formShowParameter);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        //字段超链接
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
        // Unmapped lists keep the default hyperlink behaviour; mapped ones cancel it and open
        // their substitute form.
        if (EXCEPTION_FORM_MAP.containsKey(formId)) {
            args.setCancel(true);
            Object ruleId = ((IListView) this.getView()).getFocusRowPkId();
            String openFormId = EXCEPTION_FORM_MAP.get(formId);
            if ("wf_processconfig_scheme".equalsIgnoreCase(openFormId)
                    || "bpm_processmanage".equalsIgnoreCase(openFormId)) {
                // The pk is parsed from its string form into a Long, so it must be numeric.
                this.openDynamicSchemeConfig(Long.valueOf(ruleId.toString()), openFormId);
            }
            else {
                FormShowParameter showParameter = new FormShowParameter();
                // Other mapped forms get the row pk as the "ruleid" custom parameter and as
                // openForm's record key.
                showParameter.setCustomParam("ruleid",ruleId);
                this.openForm(openFormId, ruleId, showParameter);
            }
        }

    }
    /**
     * 新增按钮时，关闭选择环境表单的回调
     *
     * @param closedCallBackEvent
     */
    private void afterShowNewBOTPForm(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (params != null) {
            // Both names must be non-blank after trimming, otherwise nothing opens.
            String sourceBill = params.get("SourceBill");
            String targetBill = params.get("TargetBill");
            if (sourceBill != null && sourceBill.trim().length() > 0 && targetBill != null
                    && targetBill.trim().length() > 0) {
                // 打开构建规则对界面
                FormShowParameter showParameter = this.openConvertRuleForm("", sourceBill, targetBill);
                // The rule id is empty, so the key is "NEW_botp_convertrule"; choosing another
                // pair while that page is open activates it instead of opening a second one.
                this.openForm("botp_convertrule", "", showParameter);

            }
        }
    }


    /**
     * 从传输包页面返回后，弹提示
     */
    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast to String; only "success", in any case, shows the notification.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if (returnData!=null && "success".equalsIgnoreCase(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。", "DynamicButtonListPlugin_8", BAMP_RICC_DYNAMIC, new Object[0]));
        }
    }


    /**
     * Opens the process scheme form with the definition id as a Long custom parameter and a String
     * client parameter, and a model type looked up from the definition.
     */
    private void openDynamicSchemeConfig(Long id, String formid) {
        String idStr = String.valueOf(id);
        try {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(false);
            showParameter.setCustomParam("procDefId",id);
            showParameter.setClientParam("procDefId",idStr);
            // 获得流程部署 对应的类型，如：WorkflowModel、BizFlowModel
            ProcessDefinitionEntity model =
                    (ProcessDefinitionEntity) this.getRepositoryService().findEntityById(id, "wf_processdefinition", "type");
            // BizFlow definitions map to "BizFlowModel"; every other type maps to "WorkflowModel".
            if (ModelType.BizFlow.name().equals(model.getType())) {
                showParameter.setCustomParam("model_type",  "BizFlowModel");
            }
            else {
                showParameter.setCustomParam("model_type",  "WorkflowModel");
            }
            // 获取选中的行
            ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();

            // 传值给子页面
            showParameter.setCustomParam("riccSelectedNumber", selectedRow.getNumber());
            showParameter.setCustomParam("riccSelectedName", selectedRow.getName());
            this.openForm(formid, id, showParameter);
        } catch (Exception e) {
            // The localized message comes from the bos-wf-formplugin project, with the exception
            // message filled into %s.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("打开流程动态方案配置失败，原因：%s",
                    "DynamicButtonListPlugin_4", "bos-wf-formplugin", new Object[0]), e.getMessage()));
            this.log.error(e);
        }
    }


    private RepositoryService getRepositoryService() {
        // The workflow service is looked up again on each call.
        WorkflowService workflowService = ServiceFactory.getService(WorkflowService.class);
        return workflowService.getRepositoryService();
    }


    /**
     * Only builds the parameter for the rule form; the caller opens it. checkRightAppId is put
     * into the custom-parameter map directly.
     */
    private FormShowParameter openConvertRuleForm(Object ruleId, String sourceBill, String targetBill) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("SourceBill", sourceBill);
        showParameter.setCustomParam("TargetBill", targetBill);
        showParameter.setCustomParam("ruleId", ruleId);
        showParameter.getCustomParams().put("checkRightAppId", "bpm");
        return showParameter;
    }


    /**
     * Activates the page already opened for this record and form, or opens a new one and stores
     * its page id in the page cache.
     */
    private void openForm(String formId, Object selectId, FormShowParameter formShowParameter) {
        // 检查是否已有该id+formId的单据界面打开，如果已打开，则进行激活
        String openBillMapStr = this.getPageCache().get(OPENBILLMAP);
        Map<String, String> openBillMap = openBillMapStr != null ? SerializationUtils.fromJsonString(openBillMapStr, Map.class) : new HashMap<String, String>();
        // Key is selectId's string, or "NEW_" when it is empty, followed by formId: id 1001 and
        // "botp_writebackruleedit" give "1001botp_writebackruleedit". selectId must not be null.
        String idStr = (("".equals(selectId.toString()) ? "NEW_" : selectId.toString())) + formId;
        String pageId = null;
        IFormView openedView = null;
        // 如果已有打开的单据界面，则进行激活
        if ((pageId = openBillMap.get(idStr)) != null && (openedView = this.getView().getViewNoPlugin(pageId)) != null) {
            openedView.activate();
            this.getView().sendFormAction(openedView);
        }
        // 没有打开单据界面，则新打开一个
        else {
            formShowParameter.setFormId(formId);
            // 挂载控制能否保存的插件
            formShowParameter.addCustPlugin(LISTEN_TO_SAVE_PLUGIN);
            // The new form uses the same show type as this list; when that is modal, this list
            // becomes its parent page.
            formShowParameter.getOpenStyle()
                    .setShowType(this.getView().getFormShowParameter().getFormConfig().getShowType());
            // 如果是弹窗，设置父子窗口关系
            if (ShowType.Modal == this.getView().getFormShowParameter().getFormConfig().getShowType()) {
                formShowParameter.setParentPageId(this.getView().getPageId());
            }
            // 传递guideId、riccFormId
            formShowParameter.setCustomParam("guideId",
                    this.getView().getFormShowParameter().getCustomParam("guideId"));
            formShowParameter.setCustomParam("riccFormId",
                    this.getView().getFormShowParameter().getCustomParam("riccFormId"));

            formShowParameter.setCustomParam("riccSelectedId", selectId);
            // 新增表示没有包
            formShowParameter.setCustomParam("packettype", "1");
            //传生成该传输包的创建组织
            formShowParameter.setCustomParam("createOrg", getPageCache().get("org"));
            this.getView().showForm(formShowParameter);
            // The page id is read after showForm and saved under the key, so later calls for the
            // same key activate this page.
            pageId = formShowParameter.getPageId();
            openBillMap.put(idStr, pageId);
            this.getPageCache().put(OPENBILLMAP, SerializationUtils.toJsonString(openBillMap));
        }
    }

}
