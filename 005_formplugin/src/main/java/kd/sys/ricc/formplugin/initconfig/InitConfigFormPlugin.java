/*
 * Drives the single-record initial-configuration bill. The form is pointed at one fixed primary
 * key, the environment entry is seeded from preset control-mode rows, and the exception-user
 * panel, the import-template checkbox and the entry row colours are kept in step with the chosen
 * environment type. The save and restore-factory toolbar clicks are cancelled and rerouted through
 * confirmation dialogs, and confirmCallBack runs the real operation when the user confirms. Users
 * are added by opening a multi-select user picker from the user toolbar, and each pick is appended
 * to the user entry. Most behaviour reads the current environment's row through getControlItemVal.
 */
package kd.sys.ricc.formplugin.initconfig;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ObjectConverter;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * @Description 初始配置单据插件
 */
public class InitConfigFormPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(InitConfigFormPlugin.class);

    /**
     * Operation key for restore factory settings. It is intercepted in beforeItemClick and invoked
     * again from confirmCallBack after the user confirms.
     */
    private final static String CLEARDATA = "cleardata";

    /**
     * Header field holding the current environment type, matched against each env entry row's
     * envtypeinfo value.
     */
    private final static String ENV_ROLE = "envrole";

    /**
     * Page cache key under which afterLoadData stores the loaded change-permission type.
     */
    private final static String BASIC_SET_CHANGE = "basicsetchange";

    /**
     * Multi-select user basedata field used as a picker. propertyChanged copies its selection into
     * USER_ENTRY.
     */
    private final static String USERF7 = "userf7";

    private final static String USER_ENTRY = "user_entry";

    private final static String PERM_FLEXPANELAP = "perm_flexpanelap";

    /**
     * Confirm callback ID for restore factory settings, checked in confirmCallBack.
     */
    private final static String CALLBACKID = "bccenter_restore_factory_setting";

    /**
     * Confirm callback ID for the restricted-permission save warning.
     */
    private final static String SAVE_CONFIRM_ACID = "save_confirm_acid";

    public final static String IMPORT_TEMPLATE_HASID = "importtemplatehasid";

    /**
     * Fixed primary key of the one configuration record. preOpenForm opens it and a new record is
     * saved under it.
     */
    public final static long PK_ID = 1367275628033736704L;

    public final static String ENV_ENTRY = "enventry";

    public final static String CONFIG_TYPE = "configtype";

    private final static String BUTTONAP = "buttonap";

    /**
     * Parameter key passed as "1" to the config items list opened by BUTTONAP.
     */
    private final static String CONTROLLED = "controlled";

    public final static String ENVTYPEINFO = "envtypeinfo";

    public final static String ADD_USER = "adduser";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addUserListener();

        // Toolbar items on toolbarap reach beforeItemClick, and the buttonap button reaches
        // click().
        this.addItemClickListeners("toolbarap");
        Button buttonAp = getControl(BUTTONAP);
        buttonAp.addClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermissionUtil.preOpenFormIsAdmin(e);

        // When a configuration already exists, the form opens that record instead of creating new
        // data.
        DynamicObject initConfig = SysParaUtil.getInitConfig();
        if (!Objects.isNull(initConfig)) {
            BillShowParameter formShowParameter = (BillShowParameter) e.getFormShowParameter();
            // 只存在一条数据，强制跳转到该数据
            formShowParameter.setPkId(PK_ID);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 弱管控模式分录记录
        this.controlModeChange(ControlMode.WEAK_CONTROL.getMode());

        // loadSysParam also runs in afterLoadData, so new and loaded records both show the current
        // tenant values.
        this.loadSysParam();
    }

    private void loadSysParam() {
        this.getModel().setValue("jarenable", CommonUtil.getTenantProperty("jar_deploy_enable"));
        this.getModel().setValue(InitConfigFormPlugin.IMPORT_TEMPLATE_HASID,
            SysParaUtil.isOpenImportTemplateId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Each of these reads the env entry row for the environment in the bound data.
        this.importTemplateFieldDeal();
        this.hideOrShowPermFlex();
        this.setControlEntryRowBgColor();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        this.loadSysParam();

        // Records the change-permission type of the current environment as loaded.
        this.getPageCache().put(BASIC_SET_CHANGE,
            ObjectConverter.toString(this.getControlItemVal(ConfigControlItems.CHANGE_PERM_TYPE)));

        // 页面加载完成后，将数据改变状态标识为改为false
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("save".equals(operationKey)) {
            Object id = getModel().getValue("id");
            // An id of 0 means the record was never saved. Assigning PK_ID keeps a first save on
            // the single fixed key.
            if ((Long) id == 0) {
                getModel().setValue("id", PK_ID);
            }
            String basicsetchange = ObjectConverter
                .toString(this.getControlItemVal(ConfigControlItems.CHANGE_PERM_TYPE));
            // For NO_NEWANDCHANGE_PERM the click is cancelled and a warning is shown instead.
            // Choosing Yes there runs save through invokeOperation in confirmCallBack.
            if (BaseDataRightEnum.NO_NEWANDCHANGE_PERM.getVal().equals(basicsetchange)) {
                this.saveConfirm();
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(InitConfigFormPlugin.CLEARDATA, operationKey)) {
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。",
                        "InitConfigFormPlugin_6", "sys-ricc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The click is cancelled either way. Data is only cleared if the confirmation dialog
            // returns Yes.
            this.restoreFactorySettingConfirm();
            evt.setCancel(true);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(BUTTONAP, source.getKey())) {
            // Capacity of 1, since the map carries only the controlled flag.
            Map<String, Object> controlled = new HashMap<>(1);
            controlled.put(CONTROLLED, "1");
            FormShowParameter showConfigItems = ShowParameterUtil.listShowParameter(
                "ricc_configitems", "ricc_templatetreelist", ShowType.MainNewTabPage,
                controlled, null, null, null);
            // The page ID is built from the root page ID, so every click under the same root page
            // gives the same ID.
            showConfigItems
                .setPageId("ricc_configitems" + this.getView().getFormShowParameter().getRootPageId());
            showConfigItems.setParentPageId(ShowParameterUtil.getParentPageId(this.getView()));
            this.getView().showForm(showConfigItems);
        }
    }

    /**
     * 文件包上传字段受控，如果允许添加文件包了，文件包上传字段就是打钩状态，如果不允许上传文件包，就是可编辑的
     */
    private void importTemplateFieldDeal() {
        boolean canAddPacket = ObjectConverter
            .toBoolean(this.getControlItemVal(ConfigControlItems.CAN_ADD_PACKET));
        this.getView().setEnable(!canAddPacket, InitConfigFormPlugin.IMPORT_TEMPLATE_HASID);
        if (canAddPacket) {
            this.getView().getModel().setValue(InitConfigFormPlugin.IMPORT_TEMPLATE_HASID, Boolean.TRUE);
        }
    }

    /**
     * Warns that only exception users will be able to add or change controlled configuration data.
     * The dialog's callback ID routes Yes back to a save.
     */
    private void saveConfirm() {
        String msg = ResManager.loadKDString(
            "您设置的配置管控模式下当前环境类型只有权限管控例外用户可以修改或新增受控配置清单中数据，其他用户将会禁用相关配置新增修改权限，请知晓并确认操作！！！",
            "InitConfigFormPlugin_10",
            "sys-ricc-formplugin", new Object[0]);

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Delete;

        ConfirmCallBackListener callBack = new ConfirmCallBackListener(SAVE_CONFIRM_ACID, this);

        this.getView().showConfirm(msg, options, confirmTypes, callBack);
    }

    // 用户字段监听器
    private void addUserListener() {
        // 监听工具栏增加用户的行为
        Toolbar mainToolbar = this.getControl("usertoolbar");
        mainToolbar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (ADD_USER.equals(itemKey)) {
                    // Clearing the picker first means the next selection replaces any earlier pick
                    // before propertyChanged copies it.
                    getModel().setValue(USERF7, null);
                    MulBasedataEdit userF7 = InitConfigFormPlugin.this.getView().getControl(USERF7);
                    // 限制可选用户的过滤条件
                    QFilter userF7Filter = PermissionUtil.getUserQFilter();
                    userF7.setQFilter(userF7Filter);
                    // Opens the picker from code, because the field serves only as a selection
                    // dialog.
                    userF7.click();
                }
            }
        });
        // 监听用户选择事件，限制已存在用户不能够再进行二次添加
        MulBasedataEdit userF7 = this.getView().getControl(USERF7);
        // Excludes the current user and every user already in the entry. For example, with the
        // current user 100 and rows for 200 and 300, the filter is id not in [100, 200, 300].
        userF7.addBeforeF7SelectListener(evt -> {
            List<Long> userList = new ArrayList<>(10);
            userList.add(UserServiceHelper.getCurrentUserId());
            int rowCount = this.getModel().getEntryRowCount(InitConfigFormPlugin.USER_ENTRY);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(InitConfigFormPlugin.USER_ENTRY);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject user = entryEntity.get(i).getDynamicObject("user");
                Long userId = user.getLong("id");
                userList.add(userId);
            }
            evt.getCustomQFilters()
                .add(new QFilter("id", "not in", userList));
        });
    }

    /**
     * Appends the given users as new USER_ENTRY rows and does nothing for an empty or null set.
     */
    private void fillUserList(Set<Long> userSet) {
        if (!CollectionUtils.isEmpty(userSet)) {
            // The rows are created in batch between beginInit and endInit. updateView then pushes
            // the entry to the client.
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter(new String[] {"user", "seq"});
            // 填充用户数据
            Iterator<Long> userIds = userSet.iterator();
            // Numbering continues after the existing rows. With 2 rows and two new users, the new
            // seq values are 3 and 4, following the HashSet's iteration order.
            int seq = this.getModel().getEntryEntity(InitConfigFormPlugin.USER_ENTRY).size();
            while (userIds.hasNext()) {
                Long userId = userIds.next();
                vs.addRow(userId, ++seq);
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(InitConfigFormPlugin.USER_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(InitConfigFormPlugin.USER_ENTRY);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only the first change set entry is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue instanceof DynamicObjectCollection && USERF7.equals(fieldKey)) {
            DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
            if (!doc.isEmpty()) {
                // The set drops duplicate IDs within one selection. Each picked row keeps the user
                // ID under fbasedataid_id.
                Set<Long> userSet = new HashSet<>(10);
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject user = doc.get(i);
                    long userId = user.getLong("fbasedataid_id");
                    userSet.add(userId);
                }
                this.fillUserList(userSet);
                // The edit is marked explicitly so the added rows count as unsaved changes.
                this.getModel().setDataChanged(Boolean.TRUE);
            }
        } else if (StringUtils.equals(ENV_ROLE, fieldKey)) {
            // 切换不同类型的环境时，有的环境没有配置权限管控例外用户，要根据情况自动隐藏或显示权限管控例外用户分录
            this.hideOrShowPermFlex();
            this.importTemplateFieldDeal();
            this.setControlEntryRowBgColor();
        } else if (StringUtils.equals(CONFIG_TYPE, fieldKey)) {
            // 管控模式切换，对应的各环境类型权限信息默认数据也随之切换
            this.controlModeChange((String) newValue);
            this.hideOrShowPermFlex();
            this.importTemplateFieldDeal();
        }
    }

    private void restoreFactorySettingConfirm() {
        String msg = ResManager.loadKDString("恢复出厂设置后会清除以下数据，请确认是否操作？",
            "InitConfigFormPlugin_3",
            "sys-ricc-formplugin", new Object[0]);
        String detail = ResManager
            .loadKDString("1.参数配置信息；\n2.连接数据中心管理信息；\n3.传输包管理数据；\n4.在线传输任务管理数据；\n5.日志管理数据。",
                "InitConfigFormPlugin_4",
                "sys-ricc-formplugin", new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmTypes confirmTypes = ConfirmTypes.Delete;

        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CALLBACKID, this);

        // The detail text lists the data categories that restoring factory settings clears.
        this.getView().showConfirm(msg, detail, options, confirmTypes, callBack);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult messageboxResult = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Cancel or any result other than Yes leaves everything unchanged.
        if (CALLBACKID.equals(callBackId) && MessageBoxResult.Yes.equals(messageboxResult)) {
            getView().invokeOperation(CLEARDATA);
            getView().showSuccessNotification(
                ResManager.loadKDString("恢复出厂设置完成。", "InitConfigFormPlugin_5",
                    "sys-ricc-formplugin", new Object[0]));
            // Reloads the form after clearing, so it shows the state after the reset.
            getView().invokeOperation("refresh");
        } else if (SAVE_CONFIRM_ACID.equals(callBackId) && MessageBoxResult.Yes.equals(messageboxResult)) {
            getView().invokeOperation("save");
        }

    }

    /**
     * Looks up one control item for the current environment. It scans the env entry for the first
     * row whose envtypeinfo equals envrole and returns that row's column named by the item. It
     * returns null when no row matches.
     */
    private Object getControlItemVal(ConfigControlItems controlConfigItems) {
        String envRole = (String) this.getModel().getValue(ENV_ROLE);

        DynamicObjectCollection envEntryDatas = this.getModel().getEntryEntity(ENV_ENTRY);
        for (DynamicObject envEntryData : envEntryDatas) {
            String envTypeInfo = envEntryData.getString(ENVTYPEINFO);
            if (envTypeInfo.equals(envRole)) {
                return envEntryData.get(controlConfigItems.getValue());
            }
        }
        return null;
    }

    private void hideOrShowPermFlex() {
        // The exception-user panel is hidden only for HAVE_NEWANDCHANGE_PERM. Any other value,
        // including no matching row, shows it.
        if (StringUtils.equals(BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM.getVal(),
            ObjectConverter.toString(this.getControlItemVal(ConfigControlItems.CHANGE_PERM_TYPE)))) {
            this.getView().setVisible(Boolean.FALSE, PERM_FLEXPANELAP);
        } else {
            this.getView().setVisible(Boolean.TRUE, PERM_FLEXPANELAP);
        }
    }

    /**
     * 管控模式切换分录的预置数据
     *
     * @param controlMode 管控模式
     */
    private void controlModeChange(String controlMode) {
        // The preset array holds one JSON object per entry row. Each object has a 1-based seq and
        // field-name keys. If nothing is found, an error is shown and the entry is left untouched.
        JSONArray controlArr = SysParaUtil.getControlEntryPreData(controlMode);
        if (controlArr == null || controlArr.isEmpty()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("读取预置管控模式分录数据失败，请联系管理员。",
                    "InitConfigFormPlugin_11", "sys-ricc-formplugin", new Object[0]));
            return;
        }

        int controlRowSize = controlArr.size();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENV_ENTRY);
        // 分录为空时先按预置数据行数创建分录行
        if (entryEntity.isEmpty()) {
            // Rows are created only for an empty entry. Otherwise the existing rows are
            // overwritten by position.
            this.getModel().batchCreateNewEntryRow(ENV_ENTRY, controlRowSize);
        }
        JSONObject controlItem;
        Integer seq;
        for (int i = 0; i < controlRowSize; i++) {
            controlItem = controlArr.getJSONObject(i);
            seq = controlItem.getInteger("seq");
            // 设置DynamicObject的值
            Set<Map.Entry<String, Object>> controlItemEntries = controlItem.entrySet();
            for (Map.Entry<String, Object> controlItemEntrie : controlItemEntries) {
                if (!"seq".equals(controlItemEntrie.getKey())) {
                    // Each key other than seq is written as a field on row seq - 1. For example,
                    // {"seq":2, ...} fills the second row, index 1.
                    this.getModel().setValue(controlItemEntrie.getKey(), controlItemEntrie.getValue(),
                        seq - 1);
                }
            }
        }
    }

    /**
     *
     * 设置设置管控模式分录行的行背景
     */
    private void setControlEntryRowBgColor() {
        // Paints the current environment's row light blue and every other row white.
        DynamicObjectCollection envEntryData = this.getModel().getEntryEntity(ENV_ENTRY);
        if (envEntryData.isEmpty()) {
            return;
        }
        // 当前环境类型
        String envRole = (String) this.getModel().getValue(ENV_ROLE);
        int envRoleSeq = -1;
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);

        // 其他环境类型的行号
        int[] noBgRows = new int[envEntryData.size()];
        int index;
        int i = 0;
        for (DynamicObject envEntryInfo : envEntryData) {
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            // seq is 1-based, so it is converted to the 0-based row index the client styling
            // expects.
            index = envEntryInfo.getInt("seq") - 1;
            if (envTypeInfo.equals(envRole)) {
                envRoleSeq = index;
            } else {
                // 其他环境类型颜色都一样
                noBgRows[i] = index;
                i++;
            }
        }

        // Other rows are reset first, with copyOf trimming unused slots. For example, with 3 rows
        // and the match on seq 2, rows [0, 2] become white, then row 1 is highlighted.
        ClientActions.createRowStyleBuilder().setRows(Arrays.copyOf(noBgRows, i)).setBackColor("#fff").buildStyle().build().invokeControlMethod(proxy, ENV_ENTRY);
        ClientActions.createRowStyleBuilder().setRows(new int[] {envRoleSeq}).setBackColor("#E0EFFF").buildStyle().build().invokeControlMethod(proxy, ENV_ENTRY);
    }

}
