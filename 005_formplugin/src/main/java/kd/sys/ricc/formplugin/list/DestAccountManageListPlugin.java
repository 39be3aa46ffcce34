/*
 * Manages destination account records (entity "ricc_destaccount") from a list view. Before the
 * form opens, access is checked through PermissionUtil.preOpenFormIsAdmin. beforeDoOperation
 * handles "setdefault". When no record is default yet, it saves the chosen record as default
 * straight away. When another default exists, it cancels the operation, asks for confirmation and
 * puts the chosen primary key in the page cache under "selectedpk". confirmCallBack reads that key
 * back and does the switch. afterDoOperation handles "test" by requesting an app token with the
 * selected account's stored connection fields.
 */
package kd.sys.ricc.formplugin.list;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 目的账号管理功能
 */
public class DestAccountManageListPlugin extends AbstractListPlugin {

	private static final String ISDEFAULT = "isdefault";
	private static final String ENABLE = "enable";
	private static final String OP_SETDEFAULT = "setdefault";
	private static final String REPLACE_CONFIRM = "replace_confirm";
	/**
	 * Passed as the duration argument of the tip notifications shown by the setdefault checks.
	 */
	private static final int NOTIFI_TIME = 5000;
	/**
	 * 测试
	 */
	private static final String OP_TEST = "test";
	private static final String APP_SECURET = "appsecuret";

    private static final Log logger = LogFactory.getLog(DestAccountManageListPlugin.class);
    /**
     * 目标账号（应用标识）
     */
    public static final String ACCOUNT_ID = "number";
    public static final String EVN_URL = "evnurl";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermissionUtil.preOpenFormIsAdmin(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) source;
            String opKey = operate.getOperateKey();
            // The whole setdefault logic runs here, before the framework operation. Every
            // rejecting branch and the confirm branch cancel it. The direct-save branch leaves it
            // uncancelled, so the framework operation still runs after that save.
            if (OP_SETDEFAULT.equals(opKey)) {
				ListSelectedRowCollection selectedRows = getSelectedRows();
				// Exactly one row must be selected. Two or more rows and zero rows each get their
				// own tip and cancel the operation.
				if (selectedRows.size() > 1) {
					getView().showTipNotification(
							ResManager.loadKDString("只能选择一条数据执行该操作", "DestAccountManageListPlugin_0",
									"sys-ricc-formplugin", new Object[0]),
							NOTIFI_TIME);
					args.setCancel(true);
					return;
				}
				if (selectedRows.isEmpty()) {
					getView().showTipNotification(
							ResManager.loadKDString("请选择一条数据再执行该操作", "DestAccountManageListPlugin_1",
									"sys-ricc-formplugin", new Object[0]),
							NOTIFI_TIME);
					args.setCancel(true);
					return;
				}
				Object pk = selectedRows.get(0).getPrimaryKeyValue();
				// The record is reloaded so the enable and isdefault checks use stored values
				// rather than list columns.
				DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "ricc_destaccount");
				boolean enable = dyo.getBoolean(ENABLE);
				boolean isdefault = dyo.getBoolean(ISDEFAULT);
				//被禁用
				if (!enable) {
					getView().showTipNotification(ResManager.loadKDString("您选择的是被禁用的数据, 不能设置为默认",
							"DestAccountManageListPlugin_2", "sys-ricc-formplugin", new Object[0]), NOTIFI_TIME);
					args.setCancel(true);
					return;
				}
				//不是默认的，看是否已有默认数据
				if (!isdefault) {
					// Matches any record whose isdefault is "1", including, in principle, the
					// selected one. That case was already routed to the else branch below.
					boolean exist = QueryServiceHelper.exists("ricc_destaccount", new QFilter[] {new QFilter(ISDEFAULT, "=", "1")});
					//有默认数据
					if (exist) {
						getView().showConfirm(ResManager.loadKDString("已经存在默认的连接数据中心，是否进行替换？",
								"DestAccountManageListPlugin_3", "sys-ricc-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener(REPLACE_CONFIRM, this));
						// The confirm dialog's answer arrives later in confirmCallBack, so the key
						// is kept as a string in the page cache between the two calls.
						getPageCache().put("selectedpk", String.valueOf(dyo.getPkValue()));
						args.setCancel(true);
					} else {
						dyo.set(ISDEFAULT, "1");
						// datacenter receives the record's number (the account identifier)
						// whenever a record becomes default.
						dyo.set("datacenter",dyo.get(ACCOUNT_ID));
						OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_destaccount",
								new DynamicObject[] {dyo}, OperateOption.create());
						if (!result.isSuccess()) {
							StringBuilder errorMessage = new StringBuilder();
							errorMessage
									.append(ResManager.loadKDString("保存失败，",
											"DestAccountManageListPlugin_4", "sys-ricc-formplugin", new Object[0]))
									.append(result.getMessage());
							// The failure text is "save failed" plus the result message, followed
							// by every error or validation entry appended in order with no
							// separator.
							result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
							getView().showErrorNotification(errorMessage.toString());
							return;
						} else {
							getView().showSuccessNotification(
									ResManager.loadKDString("设置成功。", "DestAccountManageListPlugin_5", "sys-ricc-formplugin", new Object[0]));
							getView().updateView();
						}
					}
				} else {
					getView().showTipNotification(ResManager.loadKDString("您选择的已经是默认数据了", "DestAccountManageListPlugin_6",
							"sys-ricc-formplugin", new Object[0]), NOTIFI_TIME);
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Uses contains rather than equals, so any callback id that includes REPLACE_CONFIRM is
		// handled here.
		if (callBackId.contains(REPLACE_CONFIRM)) {
			// Only Yes goes ahead. Cancel or closing the box leaves the existing default
			// untouched.
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				Object pk = getPageCache().get("selectedpk");
				DynamicObject dyo = BusinessDataServiceHelper.loadSingle(pk, "ricc_destaccount");
				dyo.set(ISDEFAULT, "1");
				dyo.set("datacenter",dyo.get(ACCOUNT_ID));
				OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_destaccount",
						new DynamicObject[] {dyo}, OperateOption.create());
				// Success is judged by a non-empty success-key list rather than isSuccess.
				List<Object> successPkIds = result.getSuccessPkIds();
				 if(successPkIds != null && !successPkIds.isEmpty()){
		            	// After the chosen record is saved as default, every other record still
		            	// flagged default is cleared. Example: A is default and B is confirmed. B
		            	// is saved with isdefault "1", the filter id != B and isdefault = "1"
		            	// matches A, and A is updated to "0".
		            	QFilter filter = new QFilter("id", "!=", Long.parseLong(successPkIds.get(0).toString()));
		            	filter.and(ISDEFAULT, "=", "1");
		            	// Only id and isdefault are loaded, which is enough to write the cleared
		            	// flag back.
		            	DynamicObject[] accounts = BusinessDataServiceHelper.load("ricc_destaccount", "id, isdefault", filter.toArray());
		            	for(DynamicObject account : accounts){
		            		account.set(ISDEFAULT, "0");
		            	}
		            	SaveServiceHelper.update(accounts);
		    			getView().showSuccessNotification(
								ResManager.loadKDString("设置成功。", "DestAccountManageListPlugin_5", "sys-ricc-formplugin", new Object[0]));
						getView().updateView();
		            }else{
		            	StringBuilder errorMessage = new StringBuilder();
						errorMessage
								.append(ResManager.loadKDString("保存失败，",
										"DestAccountManageListPlugin_4", "sys-ricc-formplugin", new Object[0]))
								.append(result.getMessage());
						result.getAllErrorOrValidateInfo().forEach(errorMessage::append);
						getView().showErrorNotification(errorMessage.toString());
		            }
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (StringUtils.equals(OP_TEST, operateKey)) {
			ListSelectedRowCollection listSelectedRows = getSelectedRows();
			// More than one row is rejected. An empty selection is not rejected here and goes on
			// to the query with no ids.
			if (listSelectedRows.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。",
						"DestAccountManageListPlugin_7", "sys-ricc-formplugin", new Object[0]));
				return;
			}
			QFilter[] qFilter = {new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues())};
			DynamicObject destAccount = BusinessDataServiceHelper.loadSingle("ricc_destaccount", "id,name,number,appsecuret,evnurl", qFilter);
			if (destAccount == null) {
				getView().showTipNotification(ResManager.loadKDString("勾选的数据不存在，可能已经被删除了，请刷新页面重试。",
						"DestAccountManageListPlugin_8", "sys-ricc-formplugin", new Object[0]));
				return;
			}
			String accountId = destAccount.getString(ACCOUNT_ID);
			String appsecuret = destAccount.getString(APP_SECURET);
			String evnurl = destAccount.getString(EVN_URL);
			String tenantId = RequestContext.get().getTenantId();
			try {
				// Obtaining a token is the connection test, and the returned token is not used.
				// Only RiccBizException is turned into a message and logged. Other exceptions
				// leave this method.
				ApiUtil.getAppToken(tenantId, accountId, evnurl, appsecuret);
			} catch (RiccBizException e) {
				getView().showMessage(ResManager.loadKDString("连接失败,请检查连接信息是否正确： ",
						"DestAccountManageListPlugin_9", "sys-ricc-formplugin", new Object[0]), CommonUtil.getExceptionDetailInfo(e),  MessageTypes.Default);
				logger.error(CommonUtil.getExceptionDetailInfo(e));
				return;
			}
			getView().showSuccessNotification(
					ResManager.loadKDString("连接成功。", "DestAccountManageListPlugin_10", "sys-ricc-formplugin", new Object[0]));
		}
	}
}
