/*
 * Serves the base-data item tree list. initialize sorts the tree by orderfield and disables the
 * integration sync control when integration settings fail their check, and setFilter applies the
 * same ordering to the list and hides items whose group is not enabled. The isc_sync operation
 * checks that exactly one row is selected and that the user may view the item's page. Only then
 * does it open the scheme layout form in a modal. Clicking the number hyperlink sends the row's
 * key to openConfigForm, which opens the item's configured page in a new main tab. beforeShowBill
 * adds a caption when a bill opens in view status.
 */
package kd.sys.ricc.formplugin.bdcenter.centerlist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.formplugin.AbstractRiccTreeListPlugin;

/**
 * <p>
 * <strong>功能说明</strong>：主数据基础信息列表页面事件处理插件。
 * </p>
 */
public class BdCenterListPlugin extends AbstractRiccTreeListPlugin {

    /**
     * Compared with the lower-cased name of the bill status in beforeShowBill, so BillStatus VIEW
     * becomes "view" and matches.
     */
    private static final String VIEW = "view";
    /**
     * Serves as both the operation key checked in beforeDoOperation and the control key disabled
     * in initialize.
     */
    private static final String ISC_SYNC = "isc_sync";
    /**
     * Serves as both the queried field name and the custom parameter key, so the stored value
     * reaches the opened page under the same name.
     */
    private static final String PAGEENTERPARAM = "pageenterparam";

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // 排序字段
        ITreeModel treeModel = this.getTreeModel();
        // Only a TreeListModel exposes query parameters here, so any other tree model keeps its
        // default ordering.
        if (treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel) treeModel;
            Map<String, Object> queryParas = treeListModel.getQueryParas();
            // The map is changed and then handed back through setQueryParas so the tree query
            // sorts by orderfield.
            queryParas.put("order", "orderfield asc");
            treeListModel.setQueryParas(queryParas);
        }
        //没有配置集成相关信息
        if (!SysParaUtil.isIscConfigOk()) {
            // With integration not configured the sync button is greyed out, so beforeDoOperation
            // is never reached for it from the UI.
            this.getView().setEnable(Boolean.FALSE, new String[]{ISC_SYNC});
        }
    }

    /**
     * 只加载已启用分组下的基础信息
     *
     * @param e setFilter事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        // Keeps only items whose group has enable equal to "1"; items in disabled groups never
        // show in the list.
        filters.add(new QFilter("group.enable", "=", "1"));
        // 按排序字段升序
        e.setOrderBy("orderfield asc");
    }

    /**
     * 操作前事件
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The cast assumes every operation source on this list is a FormOperate.
        FormOperate formOperate = (FormOperate) args.getSource();
        // Every other operation passes through with only the base class handling.
        if (StringUtils.equals(ISC_SYNC, formOperate.getOperateKey())) {
            // 只能选择一条记录
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            // No selection shows a tip and returns before any form is opened; more than one row
            // does the same with a different tip.
            if (size <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BdCenterListPlugin_6", "sys-ricc-formplugin", new Object[]{}));
                return;
            } else if (size > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "BdCenterListPlugin_7", "sys-ricc-formplugin", new Object[]{}));
                return;
            }
            // 选择集成方案之前，只允许有对应页面查看权限的人员操作
            ListSelectedRow selectedRow = selectedRows.get(0);
            // The item is read from cache by the row's primary key, and its page reference gives
            // the form whose view permission is checked.
            DynamicObject bdItem = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(),
                    "ricc_basedata_item");
            String formId = bdItem.getString("page.id");
            boolean isHasPermission = PermissionUtil.checkPagePermission(formId,
                    "47150e89000000ac");
            if (!isHasPermission) {
                String message = ResManager.loadKDString(
                        "您没有【%s】的查看权限，无法进行集成同步请联系管理员授权后操作。",
                        "BdCenterListPlugin_3", "sys-ricc-formplugin", new Object[]{});
                // The localized text is loaded with no arguments and formatted here, so its %s
                // placeholder is filled with the selected row's name.
                this.getView().showMessage(String.format(message, selectedRow.getName()));
                return;
            }

            // 打开集成方案单据界面
            DynamicObject schemeConfig = SysParaUtil.getSchemeConfig();
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("ricc_basedata_itemlayout");
            // Exactly one row is selected at this point, so this is the same key as selectedRow.
            billShowParameter.setPkId(this.getSelectedRows().get(0).getPrimaryKeyValue());
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            billShowParameter.setCaption(
                    ResManager.loadKDString("选择方案", "BdCenterListPlugin_8", "sys-ricc-formplugin", new Object[]{}));
            // The layout form receives the sync flag and the environment URL from the scheme
            // configuration as custom parameters.
            billShowParameter.setCustomParam("isSynOpen", true);
            billShowParameter.setCustomParam("evnurl", schemeConfig.getString("evnurl"));
            // 设置大小
            StyleCss style = new StyleCss();
            // The modal opens at a fixed size of 920 by 430.
            style.setWidth("920");
            style.setHeight("430");
            billShowParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * 超链接点击事件，编号列
     *
     * @param args 点击参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // The default hyperlink action is cancelled for every column. Only the number column then
        // opens anything; clicks on other link columns do nothing.
        args.setCancel(true);

        if ("number".equalsIgnoreCase(args.getFieldName())) {
            // The cast assumes a bill list fired the click, so the clicked row can be read from
            // the event.
            ListSelectedRow listSelectedRow = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow();
            Object guideId = listSelectedRow.getPrimaryKeyValue();
            this.openConfigForm(guideId);
        }
    }

    /**
     * Opens the page configured for a base-data item in a new main tab. It queries the item by id
     * and builds custom parameters from it. It then builds a form or list show parameter by page
     * type, sets the parent page, the custom plugin and possibly the service app, and shows the
     * page with a page id built from the item number.
     */
    public void openConfigForm(Object guideId) {

        QFilter qFilter = new QFilter("id", "=", guideId);
        // The aliases (appid, modeltype, cloudid) become the field names read from the returned
        // row; appid is used below.
        DynamicObject oneObject = QueryServiceHelper.queryOne("ricc_basedata_item",
                "id,page,number,page.modeltype modeltype,page.bizappid.number appid,page.bizappid.bizcloud.id cloudid,pagetype,name,custompage,canexcel,pageenterparam,importtemplateid",
                qFilter.toArray());
        // The query returns null when the item was deleted after the list loaded; an error tip is
        // shown instead of opening a page.
        if (Objects.isNull(oneObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("勾选数据异常，可能已被删除，请刷新页面后重试！",
                    "BdCenterListPlugin_4", "sys-ricc-formplugin", new Object[]{}));
            return;
        }
        String formId = oneObject.getString("page");
        String pageType = oneObject.getString("pagetype");
        String pageCode = oneObject.getString("number");
        //导入模版
        String importTemplateId = oneObject.getString("importtemplateid");

        // For "custom" items the real page type is stored in custompage. For example, custompage
        // "bos_dynamicform" sends the item down the dynamic-form branch below.
        if ("custom".equals(pageType)) {
            pageType = oneObject.getString("custompage");
        }

        // These parameters are handed unchanged to the opened page through ShowParameterUtil.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("riccFormId", formId);
        customParams.put("pageType", pageType);
        customParams.put("guideId", guideId);
        // Marks the opened page as working on base-data packets.
        customParams.put("packettype", DataPacketTypeEnum.BASEDATA.getVal());
        customParams.put("canAddPacket", SysParaUtil.canAddPacket());
        customParams.put("importtemplateid", importTemplateId);
        // 应用标识
        String appId = oneObject.getString("appid");
        customParams.put("appId", appId);

        customParams.put(PAGEENTERPARAM, oneObject.get(PAGEENTERPARAM));

        FormShowParameter formShowParameter;

        // Dynamic forms get a plain form show parameter. Any other page type is treated as a list,
        // with pageType passed as the list form.
        if ("bos_dynamicform".equals(pageType)) {
            formShowParameter = ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, customParams, null, null);
        } else {
            formShowParameter = ShowParameterUtil.listShowParameter(
                    formId, pageType, ShowType.MainNewTabPage, customParams, null, null, null);
        }

        // Defaults to the root page id, but if this list sits inside a parent view, that parent's
        // page id is used instead.
        String parentPageId = this.getView().getFormShowParameter().getRootPageId();
        if (this.getView().getParentView() != null) {
            parentPageId = this.getView().getParentView().getPageId();
        }

        formShowParameter.setParentPageId(parentPageId);

        // canexcel picks which of the two dynamic list plugins is attached to the opened page.
        boolean canExcel = oneObject.getBoolean("canexcel");
        if (canExcel) {
            formShowParameter.addCustPlugin("kd.bamp.ricc.dynamic.plugin.list.DynamicBdListPlugin");
        } else {
            formShowParameter.addCustPlugin("kd.bamp.ricc.dynamic.plugin.list.DynamicListPlugin");
        }

        // The service app is only rewritten when it resolves to ricc or bos and the item's own app
        // is not ricc.
        String serviceAppId = formShowParameter.getServiceAppId();
        if (("ricc".equals(serviceAppId) || "bos".equals(serviceAppId))
                && !"ricc".equals(appId)) {
            FormConfig formConfig = null;
            if (formShowParameter instanceof ListShowParameter) {
                // For lists the config comes from the bill form behind the list, otherwise from
                // the show parameter itself.
                formConfig = FormMetadataCache.getFormConfig(((ListShowParameter) formShowParameter).getBillFormId());
            } else {
                formConfig = formShowParameter.getFormConfig();
            }
            String bizAppNumber = formConfig.getBizAppNumber();
            // Example: biz app number "abc" gives "bos.abc"; an empty number gives "bos.".
            serviceAppId = String.format("%s.%s", "bos", StringUtils.isEmpty(bizAppNumber) ? "" : bizAppNumber);
            formShowParameter.setCustomParam("ServiceAppId", serviceAppId);
        }

        // 设置pageId，由编号和根页面ID组成
        formShowParameter.setPageId(pageCode + this.getView().getFormShowParameter().getRootPageId());

        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开表单事件
     *
     * @param e 表单事件对象
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // The bill status enum name is lower-cased so it can be compared with VIEW.
        String key = e.getParameter().getBillStatus().name().toLowerCase();
        if (VIEW.equals(key)) {
            ListSelectedRow selectedRow = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            // The caption becomes the selected row's name followed by the localized "basic info"
            // suffix; other statuses keep the caption set elsewhere.
            StringBuilder name = new StringBuilder(selectedRow.getName());
            billShowParameter.setCaption(name.append(ResManager.loadKDString("基本信息",
                    "BdCenterListPlugin_5", "sys-ricc-formplugin", new Object[]{})).toString());
        }
    }

}
