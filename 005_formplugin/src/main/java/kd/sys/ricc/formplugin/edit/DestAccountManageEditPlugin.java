/*
 * Runs the edit form for a target environment record: it masks the stored secret, checks fields
 * before the save, test and data-center-list operations, and makes the remote calls after the last
 * two. A save with the default flag set is cancelled when another record already holds that flag.
 * The user is asked instead, and on confirmation confirmCallBack saves the record itself and then
 * clears the flag on every other record. The test operation requests an app token from the account
 * id, URL and secret to prove the connection. The list operation fetches the data centers from the
 * URL and shows the returned text in a modal dialog.
 */
package kd.sys.ricc.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.exception.RiccBizException;
import kd.sys.ricc.formplugin.DataCenterFormPlugin;

/**
 * @Description: 目标环境管理/编辑页面插件
 *
 */
public class DestAccountManageEditPlugin extends DataCenterFormPlugin {
    /**
     * Field key of the boolean default flag; the code matches set records with "1" and resets the
     * others with "0".
     */
    private final static String ISDEFAULT = "isdefault";
    /**
     * Callback id that links the replace prompt raised in beforeDoOperation to the handling in
     * confirmCallBack, which matches it with contains.
     */
    private final static String REPLACE_CONFIRM = "replace_confirm";
    private static final String OP_TEST = "test";
    private static final String OP_GETDATACENTER = "getdatacenterlist";
    /**
     * Field key of the connection secret: masked on display, required by the test operation and
     * passed to the token request.
     */
    private final static String APP_SECURET = "appsecuret";

    private static final Log logger = LogFactory.getLog(DestAccountManageEditPlugin.class);

    /**
     * 数据中心ID
     */
    public static final String ACCOUNT_ID = "number";
    /**
     * 环境URL
     */
    public static final String EVN_URL = "evnurl";

    /**
     * The four getter overrides report this form's field keys to the parent class, so its shared
     * logic reads the right fields.
     */
    @Override
    public String getAccountIdField() {
        return DestAccountManageEditPlugin.ACCOUNT_ID;
    }

    @Override
    public String getAccountNameField() {
        return "name";
    }

    @Override
    public String getEnvUrlField() {
        return DestAccountManageEditPlugin.EVN_URL;
    }

    @Override
    public String getDataCenterField() {
        return "datacenter";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Masking runs after binding, so it replaces the value that binding has just sent to the
        // client.
        this.setPwdFormat();
    }

    /**
     * 设置密文显示效果
     */
    private void setPwdFormat() {
        // 单据已经保存
        final Object pkValue = ((BillModel) this.getModel()).getPKValue();
        // Only a record with a primary key is masked. The proxy changes only the client-side
        // displayed value "v" and leaves the model untouched, so the model keeps the real secret.
        if (pkValue != null) {
            final IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            // An empty secret is left blank instead of showing the placeholder.
            if (!ObjectUtils.isEmpty(this.getModel().getDataEntity().get(APP_SECURET))) {
                proxy.setFieldProperty(APP_SECURET, "v", "******");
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
                boolean isdefault = this.getModel().getDataEntity().getBoolean(DestAccountManageEditPlugin.ISDEFAULT);
                if (isdefault) {
                    String entityName = this.getModel().getDataEntityType().getName();
                    // A key of zero means the record has never been saved, so any default counts
                    // as a conflict. Otherwise the record's own row is excluded, so saving the
                    // current default again does not prompt.
                    Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
                    boolean exist;
                    if (Long.parseLong(pkValue.toString()) == 0) {
                        // 新增页面上的保存
                        exist = QueryServiceHelper.exists(entityName, new QFilter[]{new QFilter(ISDEFAULT, "=", "1")});
                    } else {
                        // 编辑页面上的保存
                        exist = QueryServiceHelper.exists(entityName,
                                new QFilter[]{new QFilter("id", "!=", Long.parseLong(pkValue.toString())),
                                        new QFilter(ISDEFAULT, "=", "1")});
                    }
                    if (exist) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("已经存在默认的连接数据中心，是否进行替换？",
                                        "DestAccountManageEditPlugin_0", "sys-ricc-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(REPLACE_CONFIRM, this));
                        // Cancelling stops this save. The real save happens in confirmCallBack
                        // only if the user confirms the prompt.
                        args.setCancel(true);
                    }
                }
            } else if (OP_TEST.equals(opKey)) {
                // The test operation needs the account id, URL and secret, checked in that order.
                // The first blank one shows its tip, cancels the operation and ends the checks.
                IDataModel model = this.getModel();
                if (StringUtils.isBlank(model.getValue(ACCOUNT_ID))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的数据中心id",
                            "DestAccountManageEditPlugin_1", "sys-ricc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (StringUtils.isBlank(model.getValue(EVN_URL))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址",
                            "DestAccountManageEditPlugin_2", "sys-ricc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (StringUtils.isBlank(model.getValue(APP_SECURET))) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("请先填写连接密钥",
                                    "DestAccountManageEditPlugin_3",
                                    "sys-ricc-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;

                }
            }

            // The data-center list needs only the URL, because that request uses no account id or
            // secret.
            if (StringUtils.equals(OP_GETDATACENTER, opKey)) {
                if (StringUtils.isBlank(this.getModel().getValue(EVN_URL))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写环境的连接地址",
                            "DestAccountManageEditPlugin_2", "sys-ricc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (callBackId.contains(REPLACE_CONFIRM)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The save runs on the entity through OperationServiceHelper rather than as an
                // operation of this view.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                String entityName = dataEntity.getDataEntityType().getName();

                // 保存单据数据
                OperationResult result =
                        OperationServiceHelper.executeOperate("save", entityName, new DynamicObject[]{dataEntity},
                                OperateOption.create());

                List<Object> successPkIds = result.getSuccessPkIds();
                // One entity was submitted, so only the first success id is used. An empty list
                // means the save failed.
                if (successPkIds != null && !successPkIds.isEmpty()) {
                    // 保存成功后，将其他默认的改成非默认
                    QFilter filter = new QFilter("id", "!=", Long.parseLong(successPkIds.get(0).toString()));
                    filter.and(DestAccountManageEditPlugin.ISDEFAULT, "=", "1");
                    DynamicObject[] accounts =
                            BusinessDataServiceHelper.load(entityName, "id, isdefault", filter.toArray());
                    for (DynamicObject account : accounts) {
                        account.set(DestAccountManageEditPlugin.ISDEFAULT, "0");
                    }
                    SaveServiceHelper.update(accounts);
                    this.getView()
                            .showSuccessNotification(ResManager.loadKDString("保存成功",
                                    "DestAccountManageEditPlugin_4",
                                    "sys-ricc-formplugin", new Object[0]));
                } else {
                    // The error text is the failure prefix, then the result message, then each
                    // error or validation entry, appended with no separator.
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(ResManager.loadKDString("保存失败，",
                                    "DestAccountManageEditPlugin_5",
                                    "sys-ricc-formplugin", new Object[0]))
                            .append(result.getMessage());
                    result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
                    this.getView().showErrorNotification(errorMessage.toString());
                }

            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(DestAccountManageEditPlugin.OP_TEST, operateKey)) {
            IDataModel model = this.getModel();
            // String.valueOf turns a null id into the text "null" instead of throwing. The tenant
            // comes from the current request context.
            String accountId = String.valueOf(model.getValue(ACCOUNT_ID));
            String appsecuret = (String) model.getValue(APP_SECURET);
            String evnurl = (String) model.getValue(EVN_URL);
            String tenantId = RequestContext.get().getTenantId();
            try {
                // The returned token is ignored. Success means only that no RiccBizException was
                // thrown; other exceptions are not caught here.
                ApiUtil.getAppToken(tenantId, accountId, evnurl, appsecuret);
            } catch (RiccBizException e) {
                this.getView().showMessage(
                        ResManager.loadKDString("连接失败,请检查连接信息是否正确： ",
                                "DestAccountManageEditPlugin_6",
                                "sys-ricc-formplugin", new Object[0]),
                        CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
                logger.error(CommonUtil.getExceptionDetailInfo(e));
                // Returning here keeps the success notification from showing after a failure.
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("连接成功！", "DestAccountManageEditPlugin_7",
                    "sys-ricc-formplugin", new Object[0]));
        }

        if (StringUtils.equals(DestAccountManageEditPlugin.OP_GETDATACENTER, operateKey)) {
            try {
                // The raw response string becomes the "content" parameter of the modal display
                // dialog, unparsed.
                String dataCenterStr = ApiUtil.getDestDataCenterStr((String) this.getModel().getValue(EVN_URL));
                Map<String, Object> retData = new HashMap<>();
                retData.put("content", dataCenterStr);

                FormShowParameter formShowParameter = ShowParameterUtil.formShowParameter("ricc_show_content_dialog", ShowType.Modal,
                        retData, ResManager.loadKDString("数据中心列表", "DestAccountManageEditPlugin_8",
                                "sys-ricc-formplugin", new Object[0]), "");

                this.getView().showForm(formShowParameter);
            } catch (RiccBizException e) {
                this.getView().showMessage(
                        ResManager.loadKDString("连接失败,请检查连接信息是否正确： ",
                                "DestAccountManageEditPlugin_6",
                                "sys-ricc-formplugin", new Object[0]),
                        CommonUtil.getExceptionDetailInfo(e), MessageTypes.Default);
                logger.error(CommonUtil.getExceptionDetailInfo(e));
            }
        }
    }
}
