/*
 * Runs the edit form for an item that links a configuration form and import template and holds
 * help text, an order field, service config and dependency entries. Three buttons open dialogs:
 * the export filter editor, the service config and the start-up parameters. Each dialog gets a
 * CloseCallBack action id that closedCallBack uses to write the returned value back into the
 * model. propertyChanged reacts to edits: a group change reloads the order field, a page change
 * clears the import template, and the add-to-packet flag and import type toggle mandatory fields.
 * afterBindData reapplies those mandatory flags to loaded data. On save, beforeDoOperation copies
 * the Markdown help text into the model, sets the status and derives the dependency level from the
 * items this one relies on.
 */
package kd.sys.ricc.formplugin.edit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.ImplOrderUtil;
import kd.sys.ricc.common.util.ImportTemplateChangeUtil;
import kd.sys.ricc.common.util.PageChangeUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;

public class ImplProjectGuidePlugin extends AbstractBasePlugIn implements IDataModelChangeListener, BeforeF7SelectListener {

    private static final String FIELD_GROUP = "group";
    private static final String FIELD_ORDER = "orderfield";
    private static final String ENTITYID_TREE = "ricc_configtree";
    /**
     * Key of the Markdown editor. Its text is stored in HELP_TEXT on save with newlines encoded as
     * "<br>".
     */
    private static final String MARKDOWN = "markdownap";
    private static final String HELP_TEXT = "helptext";
    private static final String SUPPORT_ADDTOPACKET = "supportaddtopacket";
    private static final String IMPORTTYPE = "importtype";
    /**
     * Action id that links the filter editor dialog to its branch in closedCallBack.
     */
    private static final String FILTEREDIT_ACTION = "filtereditaction";

    public static final String PLUGIN = "plugin";//高级插件

    private static final String PAGE_ENTER_PARAM = "pageenterparam";//启动参数
    private static final String PAGE_ENTER_PARAM_BILL = "ricc_pageenterparam";//启动参数单据

    // BOS 表单标识
    public static final String PAGE = "page";

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener on importtemplate lets beforeF7Select limit the template list to the
        // chosen page.
        super.registerListener(e);
        this.addClickListeners("exportfiltersdesc", PLUGIN, PAGE_ENTER_PARAM);
        // 引入方案选择前按配置表单过滤
        BasedataEdit fieldEdit = this.getView().getControl("importtemplate");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 如果是新窗口打开的，带有树的信息，则设置默认值
        FormShowParameter param = this.getView().getFormShowParameter();
        if (param != null) {
            // A "treeNode" custom parameter presets the group. The order field is reloaded either
            // way, so it matches the current group.
            Object treeNode = param.getCustomParam("treeNode");
            if (treeNode != null) {
                this.getModel().setValue(FIELD_GROUP, treeNode);

            }
        }
        // 按分组加载排序字段
        ImplOrderUtil.groupChange(this.getView(), FIELD_ORDER, FIELD_ORDER, ENTITYID_TREE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();

        if ("exportfiltersdesc".equals(controlKey)) {
            showFilterEditer();
            return;
        }

        // The dialog depends on the import type. The current config is passed as "config" so the
        // dialog can prefill it, and the result returns through configCloseCallBack.
        if (PLUGIN.equals(controlKey)) {
            String importType = (String) this.getView().getModel().getValue(IMPORTTYPE);
            String formId;
            // Any import type other than "custom", including an unset one, opens the microservice
            // form; a null value is handled as an unset one.
            switch (importType == null ? "" : importType) {
                case "microService":
                    formId = "ricc_microservice";
                    break;
                case "custom":
                    formId = "ricc_pluginservice";
                    break;
                default:
                    formId = "ricc_microservice";
                    break;
            }
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter(formId, null);
            //传递参数，内容回填
            parameter.setCustomParam("config", this.getModel().getValue(PLUGIN));
            parameter.setCloseCallBack(new CloseCallBack(this, "configCloseCallBack"));
            this.getView().showForm(parameter);
            return;
        }
        // The current start-up parameters are passed as "enterParams", and the result returns
        // through pageenterparamCloseCallBack.
        if (PAGE_ENTER_PARAM.equals(controlKey)) {
            //启动参数配置
            FormShowParameter parameter = ShowParameterUtil.simpleFormShowParameter(PAGE_ENTER_PARAM_BILL, null);
            //传递参数，内容回填
            parameter.setCustomParam("enterParams", this.getModel().getValue(PAGE_ENTER_PARAM));
            parameter.setCloseCallBack(new CloseCallBack(this, "pageenterparamCloseCallBack"));
            this.getView().showForm(parameter);
            return;
        }
    }


    /**
     * A page must be chosen first. The editor gets the saved condition JSON from exportfilters_tag
     * and the form number of the page, so it can reopen the previous filter against the right
     * form.
     */
    private void showFilterEditer() {
        DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
        if (page == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择配置表单。",
                    "ImplProjectGuidePlugin_0", "sys-ricc-formplugin", new Object[0]));
        } else {
            String formId = page.getString("basedatafield.number");
            String conditionJson = ((String) this.getModel().getValue("exportfilters_tag"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ricc_exportall_filter");
            showParameter.getCustomParams().put("formula", conditionJson);
            showParameter.getCustomParams().put("entitynumber", formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, FILTEREDIT_ACTION));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case FIELD_GROUP:
                // 分组变化时重新加载排序字段
                ImplOrderUtil.groupChange(this.getView(), FIELD_ORDER, FIELD_ORDER, ENTITYID_TREE);
                break;
            case SUPPORT_ADDTOPACKET:
                // Only the first entry of the change set is read. The add-to-packet flag decides
                // whether an import type is mandatory.
                boolean supportImport = (boolean) e.getChangeSet()[0].getNewValue();
                ComboEdit importtype = this.getView().getControl(IMPORTTYPE);
                importtype.setMustInput(supportImport);
                break;
            case IMPORTTYPE:
                String importType = (String) e.getChangeSet()[0].getNewValue();
                // Choosing either service type clears any existing plugin config and makes it
                // mandatory. Other values leave the mandatory flag as it was.
                if (StringUtils.equals("custom", importType) || StringUtils.equals("microService", importType)) {
                    TextEdit serviceConfig = this.getView().getControl(PLUGIN);
                    this.getView().getModel().setValue(PLUGIN, "");
                    serviceConfig.setMustInput(true);
                }
                break;
            case "exportfiltersdesc":
                ChangeData changeData = e.getChangeSet()[0];
                // Clearing the description also clears the stored expression and its JSON tag,
                // keeping the three fields that closedCallBack writes together in step.
                if (StringUtils.isBlank(changeData.getNewValue())) {
                    this.getModel().setValue("exportfilters", null);
                    this.getModel().setValue("exportfilters_tag", null);
                }
                break;
            case PAGE:
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                PageChangeUtil.pageChangeEvent(newValue, this.getView());
                // 清空引入方案
                this.getModel().setValue("importtemplate", null);
                break;
            case "importtemplate":
                DynamicObject importChange = (DynamicObject) e.getChangeSet()[0].getNewValue();
                ImportTemplateChangeUtil.importTemplateChangeId(importChange, this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * propertyChanged fires only on edits, so the same mandatory rules are applied here to loaded
     * data. The plugin config is not cleared on this path.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.initMarkdown();
        boolean supportImport = (boolean) this.getModel().getValue(SUPPORT_ADDTOPACKET);
        ComboEdit importtype = this.getView().getControl(IMPORTTYPE);
        importtype.setMustInput(supportImport);
        String importType = (String) this.getModel().getValue(IMPORTTYPE);
        if (StringUtils.equals("custom", importType) || StringUtils.equals("microService", importType)) {
            TextEdit serviceConfig = this.getView().getControl(PLUGIN);
            serviceConfig.setMustInput(true);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        ImportTemplateChangeUtil.importTemplateIdChange(this.getView());
    }

    /**
     * Saved text stores newlines as "<br>", which are turned back into newlines for the editor. A
     * new record starts with empty text, and both paths open the editor in edit mode.
     */
    private void initMarkdown() {
        Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
        String text = null;
        // 如果是新增节点，则显示编辑区域
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            mk.setModelType(Markdown.Edit);
        } else {
            // 否则查询节点内容，然后显示
            text = (String) this.getModel().getValue(HELP_TEXT);
            text = text == null ? null : text.replace("<br>", "\n");
            mk.setModelType(Markdown.Edit);
        }
        mk.setText(text);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (FILTEREDIT_ACTION.equals(actionId)) {
            String data = (String) evt.getReturnData();
            if (!StringUtils.isEmpty(data)) {
                // The returned string is a serialized CRCondition. Its readable description goes
                // to exportfilters and exportfiltersdesc, and the raw JSON goes to the tag so the
                // editor can reopen it.
                CRCondition condition = SerializationUtils.fromJsonString(data, CRCondition.class);
                String exprTran = condition.getExprDesc();
                this.getModel().setValue("exportfilters", exprTran);
                this.getModel().setValue("exportfilters_tag", data);
                this.getModel().setValue("exportfiltersdesc", exprTran);
            }
        } else if ("configCloseCallBack".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A null return means the dialog closed without a result, so the config is left
            // unchanged.
            if (returnData != null) {
                this.getModel().setValue(PLUGIN, evt.getReturnData());
            }
        } else if ("pageenterparamCloseCallBack".equals(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                String data = returnData.toString();
                // The dialog returns the marker "isEmpty" to clear the parameters. Any other value
                // is stored as returned.
                if ("isEmpty".equals(data)) {
                    this.getModel().setValue(PAGE_ENTER_PARAM, null);
                } else {
                    this.getModel().setValue(PAGE_ENTER_PARAM, returnData);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            if ("save".equals(opKey)) {
                Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
                // An empty editor leaves HELP_TEXT unchanged. Otherwise each newline becomes
                // "<br>", the reverse of initMarkdown.
                if (!StringUtils.isEmpty(mk.getText())) {
                    this.getModel().setValue(HELP_TEXT, mk.getText().replaceAll("\n", "<br>"));
                }
                // Every save sets status "C", and a later modify operation sets it back to "A" in
                // afterDoOperation.
                this.getModel().setValue("status", "C");

                // 需要设置一下依赖层级
                DynamicObjectCollection relybase = (DynamicObjectCollection) this.getModel().getValue("relyconfigitem");
                if (!relybase.isEmpty()) {
                    List<Object> relyList = new ArrayList<>();
                    for (DynamicObject dy : relybase) {
                        DynamicObject dynamicObject = (DynamicObject) dy.get("fbasedataid");
                        if (dynamicObject != null) {
                            relyList.add(dynamicObject.getLong("id"));
                        }
                    }
                    if (!relyList.isEmpty()) {
                        QFilter qFilter = new QFilter("id", "in", relyList);
                        DynamicObject[] guideList = BusinessDataServiceHelper.load("ricc_configitems", "id,number,name,page,controlled,relylevel,relybase", qFilter.toArray());
                        List<Integer> qrelyLevelList = Arrays.stream(guideList).map(guide -> guide.getInt("relylevel")).collect(Collectors.toList());
                        int maxLevel = 0;
                        if (!qrelyLevelList.isEmpty()) {
                            maxLevel = Collections.max(qrelyLevelList);
                        }
                        this.getModel().setValue("relylevel", maxLevel + 1);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if ("modify".equals(opKey)) {
            this.getModel().setValue("status", "A");
            Markdown mk = (Markdown) this.getView().getControl(MARKDOWN);
            mk.setModelType(Markdown.Edit);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // 选择引入方案
        String fieldName = event.getProperty().getName();
        // Only the import template lookup is restricted. Other F7 fields open unfiltered.
        boolean equalsImportTemplate = StringUtils.equals(fieldName, "importtemplate");

        if (equalsImportTemplate) {
            DynamicObject page = (DynamicObject) this.getModel().getValue(PAGE);
            if (page == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择配置表单",
                        "ImplProjectGuidePlugin_1", "sys-ricc-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            // The list shows only templates whose bizobject number equals the form number of the
            // chosen page.
            String billNumber = page.getString("basedatafield.number");
            QFilter filter = new QFilter("bizobject.number", "=", billNumber);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(filter);
        }
    }
}
