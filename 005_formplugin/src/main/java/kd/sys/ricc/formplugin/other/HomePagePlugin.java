/*
 * Drives the RICC home page: it toggles the instruction vector panel and the initialization step
 * panel, opens four setup pages in new main tabs, and runs the initialization workflow from the
 * toolbar button. Whether initialization is finished depends only on whether any ricc_initcheck
 * record exists. afterBindData reads that state to pick the layout. itemClick then moves through
 * checkInitFinish and, when no data-center account exists, through a confirmation dialog. Only a
 * successful save in saveDataToInitCheck writes the record and switches the layout. setVisible is
 * the one place that decides which controls are shown for each case.
 */
package kd.sys.ricc.formplugin.other;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * 首页插件
 */
public class HomePagePlugin extends AbstractFormPlugin {

    /** 标识 */
    private static final String HIDE_VECTOR_KEY = "hidevectorap";
    /**
     * Keys of controls on this form; the vector, tips, step panel and start button keys are what
     * setVisible shows or hides.
     */
    private static final String SHOW_VECTOR_KEY = "showvectorap";
    private static final String INIT_STEP_PANEL = "initsteppanelap";
    private static final String START_INIT_BTN  = "startinit";
    private static final String BEFORE_OPERATE_TIPS  = "beforeoperatetips";
    private static final String AFTER_OPERATE_TIPS = "afteroperatetips";
    private static final String PARAMS_SETTING = "paramssetting";
    private static final String THIRD_APPLY = "thirdapply";
    private static final String CONN_DATACENTER = "conndatacenter";
    private static final String SYSN_SCHEME_SETTING = "sysnschemesetting";
    /**
     * Entity names: hasDataCheck queries ricc_initcheck, ricc_initconfig and ricc_destaccount, and
     * openNewForm opens ricc_initconfig, openapi_3rdapps, ricc_schemeconfig and ricc_destaccount.
     */
    private static final String RICC_INITCHECK = "ricc_initcheck";
    private static final String RICC_INITCONFIG = "ricc_initconfig";
    private static final String OPEN_API_RDAPPS = "openapi_3rdapps";
    private static final String RICC_SCHEMECONFIG = "ricc_schemeconfig";
    private static final String RICC_DESTACCOUNT = "ricc_destaccount";
    /**
     * Callback id passed to the confirmation dialog so confirmCallBack can tell its answer apart
     * from other message boxes on this view.
     */
    private static final String DATACENTRE_CALLBACKID = "dataCenterCallbackId";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two vector buttons and the four labels all report to click(); toolbar items report
        // to itemClick(), so a new control must be registered here or its clicks are ignored.
        Button hideVectorIcon = this.getControl(HIDE_VECTOR_KEY);
        Button showVectorIcon = this.getControl(SHOW_VECTOR_KEY);
        hideVectorIcon.addClickListener(this);
        showVectorIcon.addClickListener(this);
        Label paramssetting = this.getControl(PARAMS_SETTING);
        paramssetting.addClickListener(this);
        Label thirdApply = this.getControl(THIRD_APPLY);
        thirdApply.addClickListener(this);
        Label connDataCenter = this.getControl(CONN_DATACENTER);
        connDataCenter.addClickListener(this);
        Label sysnSchemeSetting = this.getControl(SYSN_SCHEME_SETTING);
        sysnSchemeSetting.addClickListener(this);
        this.addItemClickListeners("toolbar");
    }


    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // A null key makes setVisible apply the full initialized layout when true, or the full
        // step layout when false.
        boolean hasFinishedInit = this.hasDataCheck(RICC_INITCHECK);
        // 初始化完成后，隐藏底部的步骤面板
        this.setVisible(hasFinishedInit, null);
    }



    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control control = (Control)evt.getSource();
        String operateKey = control.getKey();
        // Clicking the hide button passes true, which shows the show button and hides the hide
        // button and the step panel; the show button passes false and reverses that.
        if (HIDE_VECTOR_KEY.equals(operateKey)){
            this.setVisible(true, HIDE_VECTOR_KEY);
        }else if(SHOW_VECTOR_KEY.equals(operateKey)){
            this.setVisible(false, SHOW_VECTOR_KEY);
        }else if (PARAMS_SETTING.equals(operateKey) || THIRD_APPLY.equals(operateKey)
                || CONN_DATACENTER.equals(operateKey) || SYSN_SCHEME_SETTING.equals(operateKey)){
            // The four label keys double as the switch cases in openNewForm.
            this.openNewForm(operateKey);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickBtnKey = evt.getItemKey();
        if (START_INIT_BTN.equals(clickBtnKey)){
            // If a previous run already saved the init record, the layout is switched and success
            // is shown without repeating the checks or the admin test.
            boolean hasFinishedInit = this.hasDataCheck(RICC_INITCHECK);
            if (hasFinishedInit){
                this.setVisible(true, START_INIT_BTN);
                this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "HomePagePlugin_2", "sys-ricc-formplugin"), 3000);
                return;
            }
            // 仅管理员可以进行初始化
            boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
            // Non-admins get an error and no checks run.
            if (isAdmin){
                this.checkInitFinish();
            }else {
                this.getView().showErrorNotification(ResManager.loadKDString("您不是管理员，没有操作权限！", "HomePagePlugin_4", "sys-ricc-formplugin"));
            }
        }
    }

    /**
     * 根据指定的实体单据名称，判断是否存在数据
     * @param entityName 实体名称
     * @return 判断结果
     */
    private boolean hasDataCheck(String entityName){
        // The filter matches any row with a non-null id, so exists is true as soon as the entity
        // has one record and false when it is empty.
        QFilter qFilter = new QFilter("id", "!=", null);
        return QueryServiceHelper.exists(entityName, qFilter.toArray());
    }

    /**
     * 显示或者隐藏说明向量控件
     * @param visible 是否显示
     * @param operateKey 按钮标识
     */
    private void setVisible(boolean visible, String operateKey){
        // For example, setVisible(true, START_INIT_BTN) shows the show-vector button and
        // after-tips and hides the hide button, step panel, before-tips and start button; false
        // gives the opposite set.
        if (operateKey == null || START_INIT_BTN.equals(operateKey)){
            this.getView().setVisible(visible, SHOW_VECTOR_KEY, AFTER_OPERATE_TIPS);
            this.getView().setVisible( !visible, HIDE_VECTOR_KEY, INIT_STEP_PANEL, BEFORE_OPERATE_TIPS, START_INIT_BTN);
        }
        // The vector toggle only flips the two buttons and the step panel; the tips and the start
        // button keep their state.
        if (HIDE_VECTOR_KEY.equals(operateKey) || SHOW_VECTOR_KEY.equals(operateKey)){
            this.getView().setVisible(visible, SHOW_VECTOR_KEY);
            this.getView().setVisible( !visible, HIDE_VECTOR_KEY, INIT_STEP_PANEL);
        }
    }

    /**
     *  跳转页面操作
     * @param clickKey 点击的文本标签
     */
    private void openNewForm(String clickKey){
        // The app's menu list is loaded once and used for whichever case builds a page id.
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId("ricc");
        FormShowParameter formShowParameter = null;
        switch (clickKey){
            case PARAMS_SETTING:
                 // Bill forms get their form id and tab style set here; the two list cases get
                 // both from ShowParameterUtil.
                 formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(RICC_INITCONFIG);
                ((BillShowParameter)formShowParameter).getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // A fixed page id means reopening the same label reuses the same page id rather
                // than making a new one each time.
                formShowParameter.setPageId(this.buildNewPageId(menus, RICC_INITCONFIG));
                break;
            case THIRD_APPLY:
                formShowParameter = ShowParameterUtil.simpleListShowParameter(OPEN_API_RDAPPS, ShowType.MainNewTabPage, null);
                formShowParameter.setPageId(this.buildNewPageId(menus, OPEN_API_RDAPPS));
                break;
            case CONN_DATACENTER:
                formShowParameter = ShowParameterUtil.simpleListShowParameter(RICC_DESTACCOUNT, ShowType.MainNewTabPage, null);
                formShowParameter.setPageId(this.buildNewPageId(menus, RICC_DESTACCOUNT));
                break;
            case SYSN_SCHEME_SETTING:
                formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(RICC_SCHEMECONFIG);
                ((BillShowParameter)formShowParameter).getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setPageId(this.buildNewPageId(menus, RICC_SCHEMECONFIG));
                break;
            default:
                // do nothing
                break;
        }
        // Stays null only for an unmatched key, and then nothing is opened.
        if(formShowParameter != null){
            formShowParameter.setParentPageId(this.getView().getPageId());
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 构建新的PageId：菜单id（找不到菜单时为formId）加上根页面id
     * @param menus 菜单对象
     * @param formId 要构造的pageId关联的formId
     * @return 新的PageId
     */
    private String buildNewPageId(List<AppMenuInfo> menus, String formId){
        // The root page id is appended in both branches, so the same form opened under a different
        // root page gets a different id.
        String rootPageId = this.getView().getFormShowParameter().getRootPageId();
        StringBuilder newPageId = new StringBuilder();
        // Only the first menu whose formId matches is used; for example, a menu id "m1" with root
        // id "r9" gives "m1r9".
        for (AppMenuInfo menuInfo : menus) {
            if (formId.equals(menuInfo.getFormId())){
                newPageId.append(menuInfo.getId()).append(rootPageId);
                break;
            }
        }
        // An empty builder means no menu matched, so the id falls back to formId plus the root id.
        if (newPageId.length() <= 0){
            newPageId.append(formId).append(rootPageId);
        }
        return newPageId.toString();
    }

    /**
     * 初始化判断操作,按照步骤来判断
     */
    private void checkInitFinish(){
        // Parameter setup is mandatory: without a ricc_initconfig record the workflow stops with a
        // tip and saves nothing.
        boolean initconfigCheck = this.hasDataCheck(RICC_INITCONFIG);
        // 第一步验证系统参数设置是否存在
        if (!initconfigCheck){
            this.getView().showTipNotification(ResManager.loadKDString("请先在基础设置-参数设置中完成系统初始化设置。", "HomePagePlugin_0",
                    "sys-ricc-formplugin"), 3000) ;
            return;
        }
        // 第二步验证传输目标方设置是否存在
        boolean connDataCenterCheck = this.hasDataCheck(RICC_DESTACCOUNT);
        // A missing data-center account does not block; it only asks for confirmation, and the
        // save then happens in confirmCallBack.
        if (!connDataCenterCheck){
            this.dataCenterComfirm();
        }else {
            this.saveDataToInitCheck();
        }
    }

    /**
     * 数据中心连接参数二次确认
     */
    private void dataCenterComfirm(){
        String msg = ResManager.loadKDString("未设置连接数据中心，仅能通过离线下载上传补丁包方式进行传输，请确认是否完成初始化？", "HomePagePlugin_1",
                "sys-ricc-formplugin");
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // The listener routes the answer back to this plugin's confirmCallBack with
        // DATACENTRE_CALLBACKID as its id.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(DATACENTRE_CALLBACKID, this);
        this.getView().showConfirm(msg, options, callBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (DATACENTRE_CALLBACKID.equals(evt.getCallBackId())) {
            MessageBoxResult messageboxResult = evt.getResult();
            // Only a result equal to Yes saves; any other result leaves initialization unfinished,
            // so the start button stays visible.
            if (MessageBoxResult.Yes.equals(messageboxResult)) {
                // 点击确认按钮
                this.saveDataToInitCheck();
            }
        }
    }

    /**
     * 保存数据到实体中
     */
    private void saveDataToInitCheck(){
        DynamicObject initCheckObject = BusinessDataServiceHelper.newDynamicObject(RICC_INITCHECK);
        // Initialization time is stored as the current epoch milliseconds, and the creator is set
        // to the current user.
        initCheckObject.set("initdatetime", System.currentTimeMillis());
        initCheckObject.set("creator", RequestContext.get().getCurrUserId());
        Object[] operateResult = SaveServiceHelper.save(new DynamicObject[] {initCheckObject});
        // A non-empty result array is treated as a successful save; the layout switches only in
        // that case, so a failed save keeps the start button available.
        if (operateResult.length> 0){
            this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。",
                    "HomePagePlugin_2", "sys-ricc-formplugin"), 3000);
            this.setVisible(true, START_INIT_BTN);
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("初始化失败,请重新初始化！",
                    "HomePagePlugin_5", "sys-ricc-formplugin"));
        }
    }
}
