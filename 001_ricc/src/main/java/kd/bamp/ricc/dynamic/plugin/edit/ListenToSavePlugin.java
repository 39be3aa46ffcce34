/*
 * After a save in several rule and configuration forms, asks the user whether to add the saved
 * data to a transport packet and, on Yes, opens the packet selection form with rows describing
 * that data. The confirm is raised from three places: button clicks on two specific forms, toolbar
 * item clicks on the conversion and write-back rule editors after their checks, and
 * afterDoOperation for successful save operations. confirmCallBack builds the rows with
 * getSelectedRows, which branches on form id: the cached conversion rule tree, the cached
 * write-back rule, custom view parameters, or id, name and number read from the model.
 * closedCallBack shows a success notice when the packet form returns "success".
 */
package kd.bamp.ricc.dynamic.plugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bamp.ricc.util.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ListenToSavePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ListenToSavePlugin.class);

    /**
     * Callback id shared by ejectConfirm and confirmCallBack; a confirm result is acted on only
     * when its callback id matches this value.
     */
    private static final String BTN_SAVE = "bar_save";

    private static final String AFTER_OPERATION = "afterOperation";

    private static final String CLOSE = "close";
    /**
     * Static, so it is shared by every instance of this plugin; afterDoOperation records a close
     * request here under the AFTER_OPERATION key.
     */
    private static final Map<String, String> IS_CLOSE = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 转换规则、反写规则界面的工具栏
        addItemClickListeners("tbar_main", "bar_main");
        // 流程配置方案的保存按钮
        addClickListeners("savebtn");
        // 操作规则编辑界面的保存按钮
        addClickListeners("btn_saveandnew", "btn_save");
        addClickListeners("tbmain");
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // Both checks also compare the shown form id, so the same button keys on other forms raise
        // no confirm.
        if (StringUtils.equalsIgnoreCase("wf_processconfig_scheme", getView().getFormShowParameter().getFormId())
                && StringUtils.equalsIgnoreCase("savebtn", key)) {
            ejectConfirm();
        }
        if (StringUtils.equalsIgnoreCase("perm_operationrule_edit", getView().getFormShowParameter().getFormId())
                    && (StringUtils.equalsIgnoreCase("btn_saveandnew", key) || StringUtils.equalsIgnoreCase("btn_save", key))) {
            ejectConfirm();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String barItemKey = evt.getItemKey();
        String toolbarKey = ((Toolbar) evt.getSource()).getKey();
        if (StringUtils.equalsIgnoreCase("botp_convertrule", getView().getFormShowParameter().getFormId())
                && StringUtils.equalsIgnoreCase("tbar_main", toolbarKey)
                && "btnsave".equalsIgnoreCase(barItemKey)) {
            // checkRuleHasRight returns true only for a result of 1; without that right the method
            // returns silently and no confirm is shown.
            if (!checkRuleHasRight(getView().getFormShowParameter().getCheckRightAppId(), "4715a0df000000ac")) {
                return;
            }
            // getSelectedRows later parses the rule tree stored in page cache under "Rules", so a
            // blank value aborts here with a business exception before any confirm appears.
            String json = getPageCache().get("Rules");
            if (StringUtils.isBlank(json)) {
                throw new KDBizException(ResManager.loadKDString("从缓存中读取转换规则树失败！", "ListenToSavePlugin_0", "bamp-ricc-dynamic", new Object[]{}));
            }
            ejectConfirm();
        }
        // 反写规则-保存按钮
        if (StringUtils.equalsIgnoreCase("botp_writebackruleedit", getView().getFormShowParameter().getFormId())
                && StringUtils.equalsIgnoreCase("bar_main", toolbarKey)
                && "btnsave".equalsIgnoreCase(barItemKey)) {
            // The write-back rule is read from page cache under the lowercase key "rule"; a blank
            // value fails the same way as the conversion rule check.
            String json = getPageCache().get("rule");
            if (StringUtils.isBlank(json)) {
                throw new KDBizException(ResManager.loadKDString("从缓存中读取反写规则失败！", "ListenToSavePlugin_1", "bamp-ricc-dynamic", new Object[]{}));
            }
            ejectConfirm();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String name = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        Object evtSource = evt.getSource();
        // Any operate key containing "save" counts as a save, but a failed result or a SaveAndNew
        // source raises no confirm here.
        boolean isSaveAndNew = evtSource instanceof SaveAndNew;
        // 仅处理保存类操作
        if (name.contains("save") && operationResult.isSuccess() && !isSaveAndNew) {
            // Assumes the source of every matching save operation is a FormOperate.
            FormOperate operate = (FormOperate) evtSource;
            Map<String, Object> parameter = operate.getParameter();
            // When the operation asked to close afterwards, the request is recorded in IS_CLOSE,
            // then removed from the operation parameter and written back with setParameter.
            if (CLOSE.equals(parameter.get(AFTER_OPERATION))) {
                IS_CLOSE.put(AFTER_OPERATION, CLOSE);
                parameter.put(AFTER_OPERATION, null);
                operate.setParameter(parameter);
            }
            ejectConfirm();
        }
    }

    public void ejectConfirm() {
        // Routes the answer back to this plugin with callback id BTN_SAVE.
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_SAVE, this);
        getView().showConfirm(ResManager.loadKDString("是否添加到传输包？", "ListenToSavePlugin_2", "bamp-ricc-dynamic", new Object[]{}), MessageBoxOptions.YesNo,
                confirmCallBackListener);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // A No answer, or any other callback id, does nothing.
        if (BTN_SAVE.equals(messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 打开选择数据包界面
            CommonUtil.openSelectPacketForm(getSelectedRows(),
                    getView().getParentView().getPageId(), null, getView(), getPluginName());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only closures with action id "select_packet" are handled; any other action id is
        // ignored.
        if ("select_packet".equalsIgnoreCase(actionId)) {
            afterReturnPacketForm(closedCallBackEvent);
        }
    }

    /**
     * @description 选择数据包的操作界面返回
     */
    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        String returnData = (String) closedCallBackEvent.getReturnData();
        // Only a return value of "success", matched in any letter case, shows the notification;
        // null or other values show nothing.
        if (returnData != null && "success".equalsIgnoreCase(returnData)) {
            getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。", "ListenToSavePlugin_3", "bamp-ricc-dynamic", new Object[]{}));
        }
    }

    /**
     * @description 创建选中行, formId 取自界面参数 riccFormId
     */
    private ListSelectedRow createListSelectedRow(Object selectId,
                                                  String number, String name) {
        ListSelectedRow listSelectedRow = new ListSelectedRow();
        listSelectedRow.setPrimaryKeyValue(selectId);
        listSelectedRow.setNumber(number);
        listSelectedRow.setName(name);
        // The form id comes from the custom parameter riccFormId, unlike
        // createCommonListSelectedRow, which uses the view's entity id.
        listSelectedRow.setFormID((String) getView().getFormShowParameter().getCustomParam("riccFormId"));
        return listSelectedRow;
    }

    /**
     * @return kd.bos.entity.datamodel.ListSelectedRow
     * @description 根据当前数据创建通用的选中行
     */
    @SuppressWarnings("all")
    private ListSelectedRow createCommonListSelectedRow() {
        // The id is read without a guard, while name and number are each read inside their own try
        // block.
        Object id = getModel().getValue("id");
        String name = "";
        try {
            // 有些界面没有 name 字段, 会抛出异常
            Object nameValue = getModel().getValue("name");
            // A multilingual value yields its current locale text, and any other value uses
            // toString; a null value throws inside the try and leaves name as "".
            if (nameValue instanceof OrmLocaleValue) {
                name = ((OrmLocaleValue) nameValue).getLocaleValue();
            } else {
                name = nameValue.toString();
            }
        } catch (Exception e) {
            log.info("ListenToSavePlugin.createCommonListSelectedRow error1: " +e.getCause());
        }

        // number stays null when the field is absent or cannot be read, whereas name falls back to
        // "".
        String number = null;
        try {
            // 有些界面没有 number 字段, 会抛出异常
            number = (String) getModel().getValue("number");
        } catch (Exception e) {
            log.info("ListenToSavePlugin.createCommonListSelectedRow error2: " + e.getCause());
        }
        ListSelectedRow listSelectedRow = new ListSelectedRow();
        listSelectedRow.setPrimaryKeyValue(id);
        listSelectedRow.setNumber(number);
        listSelectedRow.setName(name);
        listSelectedRow.setFormID(getView().getEntityId());
        return listSelectedRow;
    }

    /**
     * @param appId
     * @param permItemId
     * @return boolean
     * @description 转换规则-检查是否有保存转换规则权限
     */
    private boolean checkRuleHasRight(String appId, String permItemId) {
        // 获取当前用户ID
        long userId = RequestContext.get().getCurrUserId();
        // The check runs against a single organization id of 0.
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(0L);
        int result = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgIds, appId, "botp_crlist",
                permItemId);
        // Any result other than 1 counts as no right.
        return result == 1;
    }

    /**
     * @param rootNode
     * @param listSelectedRows
     * @return void
     * @description 解析转换规则树获取对应节点数据
     */
    @SuppressWarnings("all")
    private void getBotpIds(HashMap<Object, Object> rootNode, ListSelectedRowCollection listSelectedRows) {
        //没有子节点时结束递归
        if (!rootNode.containsKey("children")) {
            return;
        }
        //获取转换规则树
        HashMap<Object, Object> rules = (HashMap<Object, Object>) rootNode.get("children");
        //遍历规则树
        for (Map.Entry<Object, Object> entry : rules.entrySet()) {
            Object key = entry.getKey();
            // Each child value is a map; its key becomes both the primary key and the number, and
            // its "name" entry becomes the name.
            HashMap<Object, Object> rule = (HashMap<Object, Object>) entry.getValue();
            String name = (String) rule.get("name");
            ListSelectedRow listSelectedRow = createListSelectedRow(key, key.toString(), name);
            listSelectedRows.add(listSelectedRow);
            //递归调用
            getBotpIds(rule, listSelectedRows);
        }
    }

    /**
     * @return kd.bos.entity.datamodel.ListSelectedRowCollection
     * @description 获取选中行数据
     */
    @SuppressWarnings("all")
    private ListSelectedRowCollection getSelectedRows() {
        // Each form-specific branch returns its own collection; form ids are compared ignoring
        // case.
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        String formId = getView().getFormShowParameter().getFormId();
        if (StringUtils.equalsIgnoreCase("botp_convertrule", formId)) {
            String json = getPageCache().get("Rules");
            //反序列化为json树
            HashMap<Object, Object> rootNode = (HashMap<Object, Object>) SerializationUtils.fromJsonString(json, HashMap.class);
            //遍历rootNode的children, 获取所有children的数据
            getBotpIds(rootNode, listSelectedRows);
            return listSelectedRows;
        }
        if (StringUtils.equalsIgnoreCase("botp_writebackruleedit", formId)) {
            String json = getPageCache().get("rule");
            HashMap<Object, Object> rule = (HashMap<Object, Object>) SerializationUtils.fromJsonString(json, HashMap.class);
            // Id is cast to String and used as both key and number; Name uses toString, so a
            // missing Name throws NullPointerException.
            String rules = (String) rule.get("Id");
            String name = rule.get("Name").toString();
            ListSelectedRow listSelectedRow = createListSelectedRow(rules, rules, name);
            listSelectedRows.add(listSelectedRow);
            return listSelectedRows;
        }
        if (StringUtils.equalsIgnoreCase("wf_processconfig_scheme", formId)) {
            // The id, number and name come from custom parameters riccSelectedId,
            // riccSelectedNumber and riccSelectedName set on the shown form.
            ListSelectedRow listSelectedRow = createListSelectedRow(getView().getFormShowParameter().getCustomParam("riccSelectedId"),
                    (String) getView().getFormShowParameter().getCustomParam("riccSelectedNumber"),
                    (String) getView().getFormShowParameter().getCustomParam("riccSelectedName"));
            listSelectedRows.add(listSelectedRow);
            return listSelectedRows;
        }
        if (StringUtils.equalsIgnoreCase("perm_operationrule_edit", formId)) {
            // Only the id is known here, so number and name are left as empty strings.
            ListSelectedRow listSelectedRow = createListSelectedRow(getView().getFormShowParameter().getCustomParam("riccSelectedId"),
                    "", "");
            listSelectedRows.add(listSelectedRow);
            return listSelectedRows;
        }
        // 其他原生基础数据插件的通用处理
        ListSelectedRow listSelectedRow = createCommonListSelectedRow();
        listSelectedRows.add(listSelectedRow);

        // 清空并刷新父列表, 再选中当前数据
        IFormView parentView = getView().getParentView();
        // When the parent view has a "billlistap" list, its selection is cleared and its data
        // reloaded before the new row is selected. The parent view is then updated, so the parent
        // list ends with exactly this record selected.
        if (parentView != null) {
            BillList parentList = (BillList) parentView.getControl("billlistap");
            if (parentList != null) {
                parentList.clearSelection();
                parentList.refreshData();
                parentList.refresh();
                parentList.getSelectedRows().add(listSelectedRow);
                parentView.updateView();
            }
        }
        return listSelectedRows;
    }
}
