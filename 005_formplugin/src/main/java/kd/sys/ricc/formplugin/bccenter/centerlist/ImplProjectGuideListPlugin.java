/*
 * Drives a tree list of configuration guide items: toolbar and hyperlink clicks open an item's
 * configuration page in a new main tab, a row click renders the item's help text in a side panel,
 * and the one-key pack operation hands the selected exportable items to a modal pack form. The
 * pack path can stop at a confirmation box, so the exportable set is kept as JSON in the page
 * cache between oneKeyPack and confirmCallBack. Close-callback action ids route results from the
 * modal forms back to closedCallBack, which turns them into notifications. Rows are ordered by
 * orderfield in the tree query parameters, the list filter and the list control alike. Behaviour
 * also depends on the current form id: PAGE_CODE enables the help panel and the number-link
 * intercept, while BOS_PAGE_CODE hides the pack and view buttons.
 */
package kd.sys.ricc.formplugin.bccenter.centerlist;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.ext.form.control.Markdown;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.formplugin.AbstractRiccTreeListPlugin;

/**
 * Implements both listener interfaces so that registerListener can attach this same instance to
 * the toolbar items and to row clicks on the bill list.
 */
public class ImplProjectGuideListPlugin extends AbstractRiccTreeListPlugin implements ClickListener, ListRowClickListener {


    /**
     * 列表控件
     */
    protected static final String KEY_BILLLIST = "billlistap";
    /**
     * Toolbar key that opens the configuration page, and only when exactly one row is checked.
     */
    private static final String KEY_DATACONFIG = "data_config";
    /**
     * Plugin class handed to the opened configuration page when the item's supportaddtopacket flag
     * is false; DYNAMIC_PLUGIN is used when it is true.
     */
    private static final String DYNAMIC_MIN_PLUGIN = "kd.bamp.ricc.dynamic.plugin.list.DynamicListPlugin";
    /**
     * Used both as a toolbar item key and as the operation key checked in beforeDoOperation; it is
     * disabled or hidden in afterCreateNewData.
     */
    private static final String ONEKEYPACK = "onekeypack";
    /**
     * Holds the same value as KEY_BILLLIST and is the key used for every lookup of the list
     * control.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String METADATAPACK = "metadatapack";
    /**
     * Close-callback action id of the metadata export form, matched in closedCallBack.
     */
    private static final String METADATAPACK_ACTION = "metadatapack_ac";
    /**
     * Confirm-callback id that links the "skip unsupported items" box to confirmCallBack.
     */
    private static final String EXPORT_ALL_CONFIRM = "exportAllConfirm";
    /**
     * Page cache key for the JSON of exportable items, written in oneKeyPack and read back in
     * confirmCallBack.
     */
    private static final String CAN_EXPORT_CONFIGS = "canExportItems";
    /**
     * Close-callback action id of the one-key pack form; the form returns either DISCARD or a task
     * code.
     */
    private static final String ONEKEYTASK_CALLBACK = "oneKeyCallBack";
    private static final String DISCARD = "discard";
    private static final String VIEW = "view";
    private static final String PAGEENTERPARAM = "pageenterparam";
    /**
     * Form id in which the help panel and the number-hyperlink intercept are active.
     */
    private static final String PAGE_CODE="ricc_templatetreelist";
    /**
     * Form id in which the one-key pack and view buttons are hidden.
     */
    private static final String BOS_PAGE_CODE="bos_templatetreelist";
    private static final String DYNAMIC_PLUGIN="kd.bamp.ricc.dynamic.plugin.list.DynamicButtonListPlugin";
    /**
     * The Markdown panel (MARKDOWNAP) and the HTML placeholder (HTMLAP) are always switched
     * together, so that exactly one of them is visible.
     */
    private static final String MARKDOWNAP="markdownap";
    private static final String HTMLAP="htmlap";

    /**
     * For data_config, zero checked rows or two or more checked rows show a tip and stop; a single
     * row passes its primary key to openConfigForm. For metadatapack, the export form opens only
     * if the page permission check passes. Any other key is handled by super alone.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (KEY_DATACONFIG.equals(key)) {
            ListSelectedRowCollection listSelectedRows = getSelectedRows();
            if (listSelectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先在列表界面勾选一条数据。", "ImplProjectGuideListPlugin_0", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            if (listSelectedRows.size() >= 2) {
                getView().showTipNotification(ResManager.loadKDString("只能勾选一条数据。", "ImplProjectGuideListPlugin_1", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            // open config form
            ListSelectedRow row = listSelectedRows.get(0);
            openConfigForm(row.getPrimaryKeyValue());
        } else if (METADATAPACK.equals(key)) {

            // The export form is not opened at all without this permission; the user gets a
            // message box instead.
            boolean isHasPermisson = PermissionUtil.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000004ae");
            if (!isHasPermisson) {
                getView().showMessage(ResManager.loadKDString("没有开发平台导出权限，请先添加导出权限后再试。", "ImplProjectGuideListPlugin_2", "sys-ricc-formplugin", new Object[0]));
                return;
            }

            openMetaDataForm();
        }

	}

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter billShowParameter = e.getParameter();
        // The status enum name is lower-cased so that, for example, VIEW matches the constant
        // "view"; in any other status the default caption is kept.
        String key = e.getParameter().getBillStatus().name().toLowerCase();
        if (VIEW.equals(key)) {
            // The caption is the selected row's name followed by the localised "basic information"
            // suffix.
            ListSelectedRow selectedRow = ((IListView) getView()).getCurrentSelectedRowInfo();
            //弹出窗体标题
            StringBuilder name = new StringBuilder(selectedRow.getName());
            //设置单据页面标题
            billShowParameter.setCaption(name.append(ResManager.loadKDString("基本信息", "ImplProjectGuideListPlugin_14", "sys-ricc-formplugin", new Object[0])).toString());

        }
    }
    @Override
    public void initialize() {


        super.initialize();
        // Only a TreeListModel gets the order entry. The map is modified and then written back
        // with setQueryParas, so the change is applied even if the getter returned a copy.
        ITreeModel treeModel = this.getTreeModel();

        if (treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel) treeModel;
            Map<String,Object> queryParas=treeListModel.getQueryParas();
            queryParas.put("order", "orderfield asc");
            treeListModel.setQueryParas(queryParas);
        }



    }

    public void setFilter(SetFilterEvent e) {
        // Adds to the event's existing filter list rather than replacing it, so only rows whose
        // group is enabled are kept in addition to any other filters.
        List<QFilter> filters = e.getQFilters();

        filters.add(new QFilter("group.enable","=","1"));
        // Uses the same orderfield ordering as initialize and the row sort in afterCreateNewData.
        e.setOrderBy("orderfield asc");

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The metadata pack button's enabled state follows the system parameter both ways. The
        // one-key pack button below is only ever disabled here, never explicitly enabled.
        getView().setEnable(SysParaUtil.canMetaPacket(), METADATAPACK);
        if (!SysParaUtil.canOneKeyPacket()) {
            getView().setEnable(false, ONEKEYPACK);

        }


        BillList itemList = (BillList) getView().getControl(BILLLISTAP);

        // Starts in the empty state: the placeholder is shown until a row click decides what to
        // display.
        getView().setVisible(false,MARKDOWNAP);
        getView().setVisible(true,HTMLAP);
        // The list form id picks the variant: PAGE_CODE fills the placeholder, BOS_PAGE_CODE hides
        // buttons, and any other id does neither.
        String currentPageCode = getView().getFormShowParameter().getFormId();
        if(PAGE_CODE.equals(currentPageCode)){
            Html htmlAp = (Html) getView().getControl(HTMLAP);
            // The placeholder is an inline image followed by text telling the user to click an
            // item in the left list to see its introduction.
            htmlAp.setConent("<div class=\"kd-empty\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKgAAABhCAMAAAB1chr6AAAAhFBMVEUAAADy9Pn////y9fzy9fny9fry9vv29v/y9fry9frz9vvy8vj////z9vrz9/vy9frz9PTy9frz9vrz9vry9Prz9fvy9vry9fr09vvy9fry9fvy9vvy9fvz9fvz8//x9Pnx9fry9vvv8/f0+f/r6+7y+Pjx9Pnz9vvy9vry9fre4ebq7fLn24UVAAAAKXRSTlMAfARQSFk3HWqMYSYMLj+dFK6llL+D2NBy4rZy8ukVhMjHQC4MJreIwQV8H3oAAAJCSURBVHja7dvdTqtAFIZhZvgp2NIfdeMgbKkWxbrv//52CQK1Ml1ruhJnYtebiDBHT2jynTT1OI7jOO5Msin36IRnr2Zv0D+L0tIIalG6N4LipdahWKl9KFLqABQndQGKkjoBxUjdgCKkjkBhqStQUOoMFJK6AwWkDkEvkNKhH31Gbu9MDGUoQxnKUCehQwxlKEOvBPphGEP75LJ6z8syf08C6TC0LrJyKBcLV6FB9vdLme8kVFb5t5SL0CabKHFvntTDZLFr0Gh76Pmz7dDz1jFovbnX5BjUf2x7e3sc+zyhQ2WQdNtcvUiqU642uqjQhcjLoayoadD0Vtv5eQKh/uk2B7RPfqWNBlX5t4S8RDgPRZKIUNxpI0GTbKLGnLmOEzAKNH6YTJk6Z6L6M1QdGu/HEwq0XeZ+n493OjJ8n0ogokDvNW1qI2iolCqK9q9rfFJDRbEndLLM45Nv9MHHqCjQja6VNIBGN6go0FttqQE0CFFRoCttvsnI46JA77SJbr/nqDeKiwJNwOI1DF2+HFr2DU+nJxRoBe+0mIHQCBcFKhAV4DtN03S3S4eOn3aH+hMKFLPTKoSg89fX+XGaZwo0RjWDBh8XBXqDKgKg66en9aH+2v0/vu+uFGiIKgCgi666XoxNnFGgPi4AKnFRoAGuVkOPAkXsdJt9aITLPhSx0232oeBOd9mHznDZhwI73V/tQ4Gd7u/tQyUu+1AP7mq/uWPoFULLy52l95M1l0Mbjxz9Ry1wZSM9juM4jvsF/Qe1eUljmww3OQAAAABJRU5ErkJggg==\" class=\"kd-empty-image\" alt=\"empty\"><div class=\"kd-empty-description\">点击左侧列表配置项可查看介绍</div></div>");
        }else if (BOS_PAGE_CODE.equals(currentPageCode)){
            //动态表单隐藏按钮
            getView().setVisible(false, ONEKEYPACK);
            // VIEW is used here as a control key, while beforeShowBill compares it with a bill
            // status.
            getView().setVisible(false, VIEW);
        }


        // Sorts the list rows by orderfield, in line with the ordering set in initialize and
        // setFilter.
        itemList.setRowSort("orderfield", 1);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides the three item keys, the toolbar container key is registered so that itemClick
        // receives its items.
        addItemClickListeners(KEY_DATACONFIG, ONEKEYPACK, METADATAPACK, "toolbarap");

        BillList list = (BillList) getControl(BILLLISTAP);
        // Without this registration listRowClick would never run and the help panel would never
        // update.
        list.addListRowClickListener(this);
    }

    /**
     * Acts only in PAGE_CODE and only when a current row exists. It loads the item's name and help
     * text, turns <br> into newlines, and shows either the "no data" placeholder or the Markdown
     * text. If the text does not already begin with '#', a level-one heading with the name is
     * added in front; for example, name "Tax" with help text "A<br>B" becomes "# Tax\nA\nB".
     */
    public void listRowClick(ListRowClickEvent evt){

        BillList list = (BillList) getView().getControl(BILLLISTAP);
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        if(info!=null) {

            String currentPageCode = getView().getFormShowParameter().getFormId();

            if(PAGE_CODE.equals(currentPageCode)){
                Object pk = info.getPrimaryKeyValue();
                // Loads only the two fields that are needed, name and helptext, rather than the
                // whole record.
                DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "ricc_configitems", "name,helptext");

                Markdown mk = getView().getControl(MARKDOWNAP);

                String name=item.getString("name");

                String content = item.getString("helptext");

                // The replacement runs only on non-null text, so a null help text reaches the
                // emptiness check below unchanged.
                if(content != null) {
                    content=content.replace("<br>","\n");
                }
                // Empty help text switches back to the placeholder, this time with a "no data"
                // description, and stops before the Markdown control is touched.
                if(StringUtils.isEmpty(content)) {

                    getView().setVisible(false,MARKDOWNAP);
                    getView().setVisible(true,HTMLAP);
                    Html htmlAp = (Html) getView().getControl(HTMLAP);
                    htmlAp.setConent("<div class=\"kd-empty\"><img src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAKgAAABhCAMAAAB1chr6AAAAhFBMVEUAAADy9Pn////y9fzy9fny9fry9vv29v/y9fry9frz9vvy8vj////z9vrz9/vy9frz9PTy9frz9vrz9vry9Prz9fvy9vry9fr09vvy9fry9fvy9vvy9fvz9fvz8//x9Pnx9fry9vvv8/f0+f/r6+7y+Pjx9Pnz9vvy9vry9fre4ebq7fLn24UVAAAAKXRSTlMAfARQSFk3HWqMYSYMLj+dFK6llL+D2NBy4rZy8ukVhMjHQC4MJreIwQV8H3oAAAJCSURBVHja7dvdTqtAFIZhZvgp2NIfdeMgbKkWxbrv//52CQK1Ml1ruhJnYtebiDBHT2jynTT1OI7jOO5Msin36IRnr2Zv0D+L0tIIalG6N4LipdahWKl9KFLqABQndQGKkjoBxUjdgCKkjkBhqStQUOoMFJK6AwWkDkEvkNKhH31Gbu9MDGUoQxnKUCehQwxlKEOvBPphGEP75LJ6z8syf08C6TC0LrJyKBcLV6FB9vdLme8kVFb5t5SL0CabKHFvntTDZLFr0Gh76Pmz7dDz1jFovbnX5BjUf2x7e3sc+zyhQ2WQdNtcvUiqU642uqjQhcjLoayoadD0Vtv5eQKh/uk2B7RPfqWNBlX5t4S8RDgPRZKIUNxpI0GTbKLGnLmOEzAKNH6YTJk6Z6L6M1QdGu/HEwq0XeZ+n493OjJ8n0ogokDvNW1qI2iolCqK9q9rfFJDRbEndLLM45Nv9MHHqCjQja6VNIBGN6go0FttqQE0CFFRoCttvsnI46JA77SJbr/nqDeKiwJNwOI1DF2+HFr2DU+nJxRoBe+0mIHQCBcFKhAV4DtN03S3S4eOn3aH+hMKFLPTKoSg89fX+XGaZwo0RjWDBh8XBXqDKgKg66en9aH+2v0/vu+uFGiIKgCgi666XoxNnFGgPi4AKnFRoAGuVkOPAkXsdJt9aITLPhSx0232oeBOd9mHznDZhwI73V/tQ4Gd7u/tQyUu+1AP7mq/uWPoFULLy52l95M1l0Mbjxz9Ry1wZSM9juM4jvsF/Qe1eUljmww3OQAAAABJRU5ErkJggg==\" class=\"kd-empty-image\" alt=\"empty\"><div class=\"kd-empty-description\">暂无数据</div></div>");

                    return;
                }

                getView().setVisible(true,MARKDOWNAP);
                getView().setVisible(false,HTMLAP);

                // Leading whitespace is ignored only for this test, so text such as "  ## Intro"
                // keeps its own heading and is not changed.
                if(!content.trim().startsWith("#")){
                    content="# "+ name + "\n" + content;
                }
                mk.setText(content);

            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        // The two action checks are independent ifs; each callback is recognised by its own action
        // id.
        if (actionId.equals(METADATAPACK_ACTION)) {

            String success = (String) event.getReturnData();

            // Only the exact return value "success" produces a notification; any other value from
            // the export form is ignored silently.
            if ("success".equals(success)) {
                getView().showSuccessNotification(ResManager.loadKDString("元数据打包成功。", "ImplProjectGuideListPlugin_3", "sys-ricc-formplugin", new Object[0]));
            }
        }

        if (ONEKEYTASK_CALLBACK.equals(actionId)) {
            final String msg = (String) event.getReturnData();
            // DISCARD gives a tip; any other non-empty string is shown as the task code in a
            // success notification; an empty result shows nothing.
            if (DISCARD.equals(msg)) {
                getView().showTipNotification(ResManager.loadKDString("一键打包任务结果已丢弃", "ImplProjectGuideListPlugin_4", "sys-ricc-formplugin", new Object[0]));
            } else if (!StringUtils.isEmpty(msg)) {
                getView().showSuccessNotification(String.format(ResManager.loadKDString("一键打包任务已完成,编码：%s", "ImplProjectGuideListPlugin_5", "sys-ricc-formplugin", new Object[0]), msg));
            }
        }


    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);


        // Only operations whose source is an AbstractOperate carry an operate key, so other
        // sources leave the operation untouched.
        if (!(args.getSource() instanceof AbstractOperate)) {
            return;
        }

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();

        // Selected rows are read for every operation, but only onekeypack uses them.
        ListSelectedRowCollection listSelectedRows = getSelectedRows();

        if (ONEKEYPACK.equals(opKey)) {
            // Cancelling here stops the pack operation before any permission or task check is
            // made.
            if (listSelectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一条列表数据。", "ImplProjectGuideListPlugin_6", "sys-ricc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            oneKeyPack(args, listSelectedRows);
        }


    }

    /**
     * Checks run in order: the user needs the specific permission or must be an admin; then no
     * one-key pack task may already be running; then the selected items are split by canexportall.
     * A mix of both kinds caches the exportable JSON and asks for confirmation, naming the skipped
     * items; only unsupported items gives a tip; only exportable items opens the pack form at
     * once. Only the two precondition failures cancel args.
     */
    private void oneKeyPack(final BeforeDoOperationEventArgs args, final ListSelectedRowCollection listSelectedRows) {
        // fetch permission
        final PermissionService permissionService = ServiceFactory.getService(PermissionService.class);


        // Either this specific permission on ricc_configitems or admin status is enough; both are
        // evaluated before the test.
        final boolean hasPerm = permissionService.hasSpecificPerm(RequestContext.get().getCurrUserId(), "ricc", "ricc_configitems", "2EQ14YWDAHC7");

        final boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());

        if (!hasPerm && !isAdmin) {
            // not admin user or no permission
            getView().showTipNotification(ResManager.loadKDString("您不是管理员用户，或没有一键打包的功能权限。", "ImplProjectGuideListPlugin_7", "sys-ricc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Keeps one-key pack tasks running one at a time: the same task key is handed to the pack
        // form in showOneKeyPackForm.
        if (TaskSerailHelper.taskExist(TaskSerailHelper.ONEKEY_PACKET_TASK)) {
            getView().showTipNotification(ResManager.loadKDString("已经有任务在执行一键打包了，请等待任务执行结束之后再发起", "ImplProjectGuideListPlugin_8", "sys-ricc-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }



        // The selected fields become the map keys in the JSON sent to the pack form; formid and
        // bizappid are given aliases when read from the page reference.
        final DynamicObjectCollection dyos = QueryServiceHelper.query("ricc_configitems", "id,number,name,canexportall,importtype,page.number as formid,page.bizappid as bizappid,pagetype,custompage,pageenterparam", new QFilter[]{new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues())});
        final StringBuilder cannotExport = new StringBuilder();
        final List<Map<String, Object>> configsMaplist = new ArrayList<>();
        for (final DynamicObject dyo : dyos) {
            // Null entries are skipped, so they count neither as exportable nor as skipped.
            if (dyo != null) {
                final boolean canExportAll = dyo.getBoolean("canexportall");
                if (!canExportAll) {
                    // Each skipped name is followed by a comma. The last comma is removed only in
                    // the confirmation branch; for example, "A,B," becomes "A,B".
                    cannotExport.append(dyo.getString("name")).append(",");
                } else {
                    configsMaplist.add(DynamicObjectUtil.object2Map(dyo));
                }
            }
        }


        // Serialised once before the branches, because both the cache branch and the direct-open
        // branch use the same JSON.
        final String canExportConfigs = JSON.toJSONString(configsMaplist);

        if (cannotExport.length() > 0) {
            if (!configsMaplist.isEmpty()) {
                cannotExport.deleteCharAt(cannotExport.lastIndexOf(","));
                // The confirmation box carries only a callback id, so the exportable set has to
                // survive in the page cache until confirmCallBack reads it.
                getPageCache().put(CAN_EXPORT_CONFIGS, canExportConfigs);


                // After the user answers, confirmCallBack continues; the skipped item names are
                // put into the message.
                getView().showConfirm(String.format(ResManager.loadKDString("配置【%s】不支持一键打包，将会跳过这些配置项执行。", "ImplProjectGuideListPlugin_9", "sys-ricc-formplugin", new Object[0]), cannotExport.toString()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(EXPORT_ALL_CONFIRM, this));
            } else {
                // 都不允许执行
                getView().showTipNotification(ResManager.loadKDString("所选配置都不支持一键打包，请重新选择配置项执行。", "ImplProjectGuideListPlugin_10", "sys-ricc-formplugin", new Object[0]));
            }
        } else if (!configsMaplist.isEmpty()) {
            // open form to show result
            showOneKeyPackForm(canExportConfigs);
        }

    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        final String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only the pack confirmation, when answered with Yes, goes on; any other answer ends the
        // flow without a message.
        if (EXPORT_ALL_CONFIRM.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            final String canExportConfigs = getPageCache().get(CAN_EXPORT_CONFIGS);
            // An empty cache entry, for example after the page cache was cleared, ends with an
            // error asking the user to pack again rather than opening an empty pack form.
            if (StringUtils.isEmpty(canExportConfigs)) {
                getView().showErrorNotification(ResManager.loadKDString("选中的数据存放在页面缓存中找不到了，请重新打包试试。", "ImplProjectGuideListPlugin_11", "sys-ricc-formplugin", new Object[0]));
                return;
            }
            showOneKeyPackForm(canExportConfigs);
        }
    }

    private void showOneKeyPackForm(final String canExportConfigs) {
        // Opens the modal pack form and passes it the selected JSON, this page's id, the form's
        // own id and the task key set.
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("ricc_onekeypack");
        formShowParameter.setCustomParam("selectedConfigs", canExportConfigs);
        formShowParameter.setCustomParam("parentPageId",getView().getPageId());
        formShowParameter.setCustomParam("formId","ricc_onekeypack");

        final Set<String> taskKeySet = new HashSet<>();
        taskKeySet.add(TaskSerailHelper.ONEKEY_PACKET_TASK);
        // Passes the same task key that oneKeyPack checks with taskExist, so the form is tied to
        // that serialised task.
        formShowParameter.setCustomParam(TaskSerailHelper.RICC_ONCE_KEY,taskKeySet);
        // The callback is registered by plugin name, unlike openMetaDataForm, which passes the
        // instance; either way closedCallBack receives ONEKEYTASK_CALLBACK.
        formShowParameter.setCloseCallBack(new CloseCallBack(getPluginName(), ONEKEYTASK_CALLBACK));

        getView().showForm(formShowParameter);


    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String currentPageCode = getView().getFormShowParameter().getFormId();
        // Only the number column in PAGE_CODE is intercepted; other fields and other forms keep
        // the default hyperlink handling.
        if ("number".equals(args.getFieldName()) && PAGE_CODE.equals(currentPageCode)) {
            //拦截处理，不继续执行后续插件事件
            args.setCancel(true);
            // The row id is taken from the list that raised the event, not from the checked rows,
            // so clicking a link works without checking any row.
            Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            openConfigForm(selectedId);
        }
    }

    /**
     * Opens the configuration page of the given guide item in a new tab.
     *
     * @param selectedId primary key of the guide item
     */
    public void openConfigForm(final Object selectedId) {
        // Reads the guide record as a CONFIG packet; null means the row no longer exists, and a
        // tip is shown.
        final DynamicObject oneObject = CommonQuery.queryGuideById(selectedId, DataPacketTypeEnum.CONFIG.getVal());
        if (oneObject == null) {
            getView().showTipNotification(ResManager.loadKDString("数据库中找不到勾选的数据，有可能已被别人删除，请刷新试试。", "ImplProjectGuideListPlugin_12", "sys-ricc-formplugin", new Object[0]));
            return;
        }

        final String bizappid = oneObject.getString("bizappid");
        // The app record is looked up from the cache using the guide's bizappid; its number
        // becomes the appId used for the custom params and the service app id.
        final DynamicObject appinfo = BusinessDataServiceHelper.loadSingleFromCache(bizappid, "bos_devportal_bizapp");
        if (appinfo == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("数据库中找不到应用id=%s信息，请刷新试试。", "ImplProjectGuideListPlugin_13", "sys-ricc-formplugin", new Object[0]), bizappid));
            return;
        }

        final String formId = oneObject.getString("formid");
        String pageType = oneObject.getString("pagetype");
        // A "custom" page type is replaced by the record's custompage value, which then both
        // chooses the kind of show parameter and is sent as pageType.
        if ("custom".equals(pageType)) {
            pageType = oneObject.getString("custompage");
        }
        final String appId = appinfo.getString("number");
        final String pageCode = oneObject.getString("number");
        Map<String, Object> customParams = prepareCustomParams(selectedId, oneObject,formId, pageType, appId, pageCode);



        final String caption = oneObject.getString("name");
        final boolean supportAddToPacket=oneObject.getBoolean("supportaddtopacket");
        // The default is the minimal dynamic plugin; items that support adding to a packet get the
        // plugin that shows the bottom buttons.
        String plugin=DYNAMIC_MIN_PLUGIN;
        if(supportAddToPacket){
            //显示底部按钮的插件
            plugin=DYNAMIC_PLUGIN;
        }



        FormShowParameter formShowParameter;


        // Only bos_dynamicform builds a form parameter; every other page type builds a list or
        // tree parameter with that page type passed through.
        if ("bos_dynamicform".equals(pageType)) {
            formShowParameter = ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, customParams, caption, plugin);
        } else {
            //列表or树
            formShowParameter = ShowParameterUtil.listShowParameter(formId, pageType, ShowType.MainNewTabPage, customParams, null, caption,plugin);
        }
        // These run after the builder because they change what it produced: the form config's
        // plugin order and the service app id it set.
        setParentPageId(getView(), formShowParameter);
        setPluginOrder(formId, formShowParameter);

        setServiceAppId(appId, formShowParameter);


        // The page id is the item code joined to the root page id; for example, code "X" under
        // root "R" gives "XR", the same value each time that item is opened from the same root.
        formShowParameter.setPageId(pageCode + getView().getFormShowParameter().getRootPageId());

        getView().showForm(formShowParameter);


    }

    /**
     * Collects the parameters the opened page receives: page code and form id, page type, guide
     * id, CONFIG packet type, model type, custom parameter page, app id, a fixed RiccServiceAppId
     * of "ricc", import type, page entry parameter and the system canAddPacket flag.
     */
    private static Map<String, Object> prepareCustomParams(final Object selectedId, final DynamicObject oneObject,final String formId, final String pageType, final String appId, final String pageCode) {
        // set custom params
        final Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("number", pageCode);
        customParams.put("riccFormId",formId);
        customParams.put("pageType", pageType);
        customParams.put("guideId", selectedId);
        customParams.put("packettype", DataPacketTypeEnum.CONFIG.getVal());
        customParams.put("riccModelType", oneObject.getString("modeltype"));
        customParams.put("custParamPage",oneObject.getString("custparampage"));
        customParams.put("appId", appId);
        customParams.put("RiccServiceAppId", "ricc");
        customParams.put("importType", oneObject.getString("importtype"));
        // Stored as the raw value from get, not converted to a string like the other fields.
        customParams.put(PAGEENTERPARAM,oneObject.get(PAGEENTERPARAM));
        customParams.put("canAddPacket", SysParaUtil.canAddPacket());

        return customParams;
    }

    /**
     * Uses the parent view's page id when there is a parent view, and otherwise this form's root
     * page id.
     */
    private void setParentPageId(final IFormView view, final FormShowParameter formShowParameter) {
        String parentPageId = null;
        if (view.getParentView() != null) {
            parentPageId = view.getParentView().getPageId();
        } else {
            parentPageId = view.getFormShowParameter().getRootPageId();
        }
        formShowParameter.setParentPageId(parentPageId);
    }

    /**
     * For these two form ids the last plugin in the form config is moved to the front; for
     * example, [A, B, C] becomes [C, A, B]. All other forms keep their plugin order.
     */
    private static void setPluginOrder(final String formId, final FormShowParameter formShowParameter) {

        //判断是报价策略表或者报价方案表，将监听插件替换到插件list 第一位，避免重写逻辑
        if ("plat_quotestrategy".equals(formId) || "plat_quotescheme".equals(formId)) {
            final List<Plugin> plugins = formShowParameter.getFormConfig().getPlugins();
            //先获取最后一个插件，把它默认放在首位，确保最新生效
            plugins.add(0, plugins.remove(plugins.size() - 1));
        }
    }


    /**
     * Acts only when the builder set the service app id to "ricc" or "bos" and the target app is
     * not ricc. It then sets the custom param ServiceAppId to "bos." plus the form's biz app
     * number, for example "bos.abc", or "bos." when the number is empty.
     */
    private static void setServiceAppId(final String appId, final FormShowParameter formShowParameter) {
        final String serviceAppId = formShowParameter.getServiceAppId();
        if (("ricc".equals(serviceAppId) || "bos".equals(serviceAppId)) && !"ricc".equals(appId)) {
            FormConfig formConfig = null;
            // For list parameters, the config is that of the bill form behind the list, because
            // the biz app number belongs to that form.
            if (formShowParameter instanceof ListShowParameter) {
                formConfig = FormMetadataCache.getFormConfig(((ListShowParameter) formShowParameter).getBillFormId());
            } else {
                formConfig = formShowParameter.getFormConfig();
            }
            final String bizAppNumber = formConfig.getBizAppNumber();
            final String bosServiceAppId = String.format("%s.%s", "bos", StringUtils.isEmpty(bizAppNumber) ? "" : bizAppNumber);
            formShowParameter.setCustomParam("ServiceAppId", bosServiceAppId);
        }
    }

    /**
     * Overridden so that the checked rows come from the billlistap control; itemClick and
     * beforeDoOperation both rely on it.
     */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        final BillList billList = (BillList) getView().getControl(BILLLISTAP);
        return billList.getSelectedRows();
    }

    private void openMetaDataForm() {
        // Opens the export form as a modal with no custom params, no caption and an empty plugin
        // value.
        final FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_metadata_export", ShowType.Modal, null, null, "");

        // Registered with METADATAPACK_ACTION so that closedCallBack can report a successful
        // export.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, METADATAPACK_ACTION));
        getView().showForm(formShowParameter);
    }

    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter controlledShowParameter = getView().getFormShowParameter();
        // A non-empty "controlled" param from the opener becomes the default value of the
        // controlled filter column; without it the column's default stays as it is.
        String controlled = (String) controlledShowParameter.getCustomParam("controlled");
        if (!StringUtils.isEmpty(controlled)) {
            FilterColumn filterColumn = args.getFilterColumn("controlled");
            filterColumn.setDefaultValue(controlled);
        }
    }


}
