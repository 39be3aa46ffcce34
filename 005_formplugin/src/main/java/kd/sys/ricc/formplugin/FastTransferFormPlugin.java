/*
 * Creates one transfer task that sends the packets chosen in the calling list to a target data
 * center. The target center and its user get defaults when the form opens, and picking another
 * center refills the user with the phone last used for that center. The transfer operation is
 * intercepted in beforeDoOperation, where the input is checked first. Any existing task for the
 * same packets and center blocks creation. Otherwise a task with one entry per packet is saved,
 * and its id is returned to the parent before the form closes.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

public class FastTransferFormPlugin extends AbstractFormPlugin {

	private static final String OP_TRANSFER = "transfer";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//对数据中心和用户进行默认赋值
		TransferUtil.setDefaultCenterAndUser(this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only a change of the target center is handled; clearing the center leaves the user field
		// as it is.
		if ("targetdatacenter".equals(key)) {
			DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (newCenter == null) {
				return;
			}
			long newCenterId = newCenter.getLong("id");
			//目标数据中心修改了就默认赋值该数据中心最近一次传输时用户
			this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId));
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (!(args.getSource() instanceof AbstractOperate))
			return;
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String opKey = operate.getOperateKey();
		if (StringUtils.equals(OP_TRANSFER, opKey)) {
			doCreateTransfer();
		}
	}


	/**
	 * Checks, in order, that packets were selected, a center is chosen and a user is filled in,
	 * and stops with a tip at the first one missing.
	 */
	private void doCreateTransfer() {
		//勾选的数据
		ListSelectedRowCollection listSelectedRows = this.getSelectRows();
		if(listSelectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选需要传输的传输包！", "FastTransferFormPlugin_0", "sys-ricc-formplugin", new Object[0]));
			return;
		}
		DynamicObject targetdatacenter = (DynamicObject) this.getModel().getValue("targetdatacenter");
		if(targetdatacenter == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择目标数据中心！", "FastTransferFormPlugin_1", "sys-ricc-formplugin", new Object[0]));
			return;
		}
		Object targetdatacenterid = targetdatacenter.get("id");
		String targetdatacenteruser = (String) this.getModel().getValue("targetdatacenteruser");
		if(StringUtils.isEmpty(targetdatacenteruser)){
			this.getView().showTipNotification(ResManager.loadKDString("请填写目标数据中心用户（手机号码）！", "FastTransferFormPlugin_2", "sys-ricc-formplugin", new Object[0]));
			return;
		}
		//查询当前数据中心是否已经存在传输
		QFilter filter = new QFilter("datapackettrans.datapacket","in",listSelectedRows.getPrimaryKeyValues()).and(new QFilter("targetdatacenter","=",targetdatacenterid));
		DynamicObject[] tasks = BusinessDataServiceHelper.load("ricc_transfertask",
				"id, billno, targetdatacenter,datapackettrans.transfertime,datapackettrans.transferstatus, datapackettrans.datapacket",
                filter.toArray());
        StringBuilder err = new StringBuilder();
        for (DynamicObject task : tasks){
            DynamicObjectCollection taskPkgs = task.getDynamicObjectCollection("datapackettrans");
            for (DynamicObject entry: taskPkgs){
                DynamicObject pkg = entry.getDynamicObject("datapacket");
                err.append(String.format(ResManager.loadKDString("传输包<%1$s | %2$s> 到目标环境<%3$s>的传输任务(%4$s)已存在无需再次新建！", "FastTransferFormPlugin_3", "sys-ricc-formplugin", new Object[0]), pkg.getString("number"), pkg.getString("name"), targetdatacenter.get("name"), task.get("billno"))).append("\n");
            }
        }
		if (err.length() > 0){
			this.getView().showErrorNotification(err.toString());
			return;
		}
		//按目标数据中心创建传输任务
		DynamicObject task = BusinessDataServiceHelper.newDynamicObject("ricc_transfertask");
		// Ids for the header and each entry are taken from the database sequences up front, so the
		// header id is known for returnDataToParent before saving.
		long id = DB.genLongId("t_ricc_transfertask");
		task.set("id", id);
		task.set("targetdatacenter", targetdatacenter);
		task.set("targetdatacenteruser", targetdatacenteruser);
		task.set("description", this.getModel().getValue("description"));
		task.set("createtime", System.currentTimeMillis());
		task.set("org_id", RequestContext.get().getOrgId());
		// New tasks start in bill status A and marked as not completed.
		task.set("billstatus", "A");
		task.set("creator_id", UserServiceHelper.getCurrentUserId());
		task.set("iscompleted", 0);
		DynamicObjectCollection transferEntryCollecction = task.getDynamicObjectCollection("datapackettrans");
		// 添加分录
		for(int i=0;i<listSelectedRows.size();i++) {
			DynamicObject transferEntry = new DynamicObject(transferEntryCollecction.getDynamicObjectType());
			long entryId = DB.genLongId("t_ricc_datatransfer");
			transferEntry.set("id", entryId);
			transferEntry.set("datapacket_id", listSelectedRows.get(i).getPrimaryKeyValue());
			transferEntry.set("transferstatus", TransferStatusEnum.NOTSTART.getVal());
			transferEntry.set("seq", i+1);
			transferEntryCollecction.add(i,transferEntry);
		}
		task.set("datapackettrans",transferEntryCollecction);
		OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_transfertask",new DynamicObject[] {task},OperateOption.create());
		// On failure the message combines the result's message with its error and validation
		// details when present, and the form stays open.
		if (!operationResult.isSuccess()) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("创建传输任务失败！请重新打开页面重试，或者联系管理员，错误原因：%s", "FastTransferFormPlugin_4", "sys-ricc-formplugin", new Object[0]),
							operationResult.getMessage())
					+ (operationResult.getAllErrorOrValidateInfo().isEmpty() ? "" : operationResult.getAllErrorOrValidateInfo().toString()));
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("创建传输任务成功!", "FastTransferFormPlugin_5", "sys-ricc-formplugin", new Object[0]));
		// 返回数据
		this.getView().returnDataToParent(id);
		this.getView().close();
	}

	/**
	 * Rebuilds the caller's selection from the serialized selectRows custom parameter, which the
	 * opening list must supply.
	 */
	private ListSelectedRowCollection getSelectRows() {
		return ListSelectedRowCollection
				.deSerialize((String) this.getView().getFormShowParameter().getCustomParam("selectRows"));
	}

}
