/*
 * Operation plugin that keeps two things in step with each guide entry saved, deleted or disabled:
 * a controlled-list record for the entry's page, and the disabled-permission entries of two
 * business roles. beginOperationTransaction first runs doProceesAppControlledList for each entity
 * and collects the entities that succeed. Only those entities are passed to doBizRoleUpdate, which
 * runs in a separate requires-new transaction, and only they are left as the entities the
 * operation goes on with. Business errors are recorded on the operation result for each entity
 * instead of being thrown out of the plugin.
 */
package kd.sys.ricc.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/*
 * 实施配置中心配置项表保存操作插件
 * 受控清单处理
 * 业务角色禁用数据维护
 * 
 * */
public class ImplProjectGuideOp extends AbstractOperationServicePlugIn{
	private static final Log logger = LogFactory.getLog(ImplProjectGuideOp.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds fields to be loaded onto the data entities; controlled, page and rightpage are read
		// by the steps below, so removing them would leave those reads without data.
		e.getFieldKeys().add("ispreset");
		e.getFieldKeys().add("controlled");		
		e.getFieldKeys().add("page");
		e.getFieldKeys().add("rightpage");
		e.getFieldKeys().add("rely");
		e.getFieldKeys().add("relylevel");
	}
	@Override
	public void beginOperationTransaction(
			BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		// Holds the entities whose controlled-list step finished without a KDBizException; any
		// other exception type is not caught in this loop and propagates.
		List<DynamicObject> successObjs = new ArrayList<>();
		//处理受控清单
		for(DynamicObject obj : e.getDataEntities()) {
			try {
				this.doProceesAppControlledList(operationKey, obj);
				successObjs.add(obj);				
			} catch (KDBizException exp) {
				// A failing entity gets its own error entry, built from the entity and the
				// exception, and the loop goes on with the rest.
				operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(obj,exp));
			}
		}	
		// The role update runs in its own new transaction, so a failure there marks only this
		// scope for rollback and is reported as an operation error instead of being rethrown.
		try (TXHandle txHandle = TX.requiresNew()) {
			// Runs even when successObjs is empty; in that case doBizRoleUpdate still loads and
			// saves both roles unless its parameter check returns early or the role count check
			// throws.
			try {
				//新增和编辑禁用业务角色，操作成功继续		
				doBizRoleUpdate(successObjs.toArray(new DynamicObject[0]), e.getOperationKey());
			}catch (KDBizException exp) {
				txHandle.markRollback();
				logger.error("处理实施配置中心配置项加入禁用新增和禁用修改业务角色出错。", exp);
				operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(null,exp));
			}catch(Exception ec) {
				txHandle.markRollback();
				logger.error("处理实施配置中心配置项加入禁用新增和禁用修改业务角色出错。", ec);
				// Any other exception is wrapped into a KDBizException whose message is the
				// localized prefix followed by the original message, so it reaches the result in
				// the same form as business errors.
				KDBizException kdBizException = new KDBizException(new ErrorCode("save_impguide_error", 
						ResManager.loadKDString("实施配置中心配置项加入禁用新增和禁用修改业务角色失败,", "ImplProjectGuideOp_0", "sys-ricc-opplugin", new Object[0])+ec.getMessage()));
				operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(null,kdBizException));				
			}	
		}
		// Only entities whose controlled-list step did not throw go on to the save, and only they
		// updated the roles above; failed ones are dropped here after their error was recorded.
		e.setDataEntities(successObjs.toArray(new DynamicObject[0]));		
	
		
	}
	
	/**
	 * 新增和编辑禁用业务角色
	 * @param datas 实施向导
	 */
	private void doBizRoleUpdate(DynamicObject[] datas, String operationKey) {
		String basicsetchange = SysParaUtil.getChangePermType();
		// When the permission-change parameter equals the value for having both add and change
		// permission, or the no-data value, no role is loaded or saved.
		if(BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM.getVal().equals(basicsetchange)||BaseDataRightEnum.NO_DATA.getVal().equals(basicsetchange)) {
			return;
		}
		// The size check below only counts the entries; the two roles are then fetched by fixed
		// keys.
		Map<Object,  DynamicObject> busRoleMap = PermissionUtil.getRiccBizRole();
		//如果业务角色小于2个则出错
		if(busRoleMap.size()<2) { 			
			throw new KDBizException(new ErrorCode("save_impguide_error", 
					ResManager.loadKDString("实施配置中心配置项加入禁用新增和禁用修改业务角色失败,可能是环境没有进行初始化配置，请先前往【实施配置中心】->【基础配置中心】->【参数配置】配置相关环境角色后，在进行保存。", "ImplProjectGuideOp_1", "sys-ricc-opplugin", new Object[0]))) ; 
		}
		// The bizroledisperm entry collections of both roles are edited in place by the loop, then
		// set back and saved together in one call at the end.
		DynamicObject bizroledisAddPerm = busRoleMap.get(1407814994422136832L); //禁用新增业务角色
		DynamicObjectCollection bizroledisAddPermCollecction = bizroledisAddPerm.getDynamicObjectCollection("bizroledisperm");//新增禁用表体
		DynamicObject bizroledisEditPerm = busRoleMap.get(1407809474541912064L); //禁用修改业务角色
		DynamicObjectCollection bizroledisEditPermCollecction = bizroledisEditPerm.getDynamicObjectCollection("bizroledisperm");//修改禁用表体
		// Gathers the rightpage ids of all entities so the publishing apps are fetched in a single
		// call before the loop that uses them.
		List<String> guidePageList = new ArrayList<>(datas.length);
		for(DynamicObject oneGuide : datas) {
			guidePageList.add(oneGuide.getString("rightpage.id"));
		}
		//获取本次操作的向导页面对应的发布应用
		DynamicObject[] bizPublishAppCollection = PermissionUtil.getPublishAppCollection(guidePageList);
		// Each entity either adds its page to both roles or removes it from both. For example, a
		// controlled entry under save is added to each role with that role's own permission item
		// string, while the same entry under delete or disable is removed from both.
		for(DynamicObject obj : datas) { 
			String pageId = obj.getString("rightpage.id");
			String appId = obj.getString("rightpage.bizappid");
			//受控且不是删除、禁用操作时，加入禁用权限
			if(obj.getBoolean("controlled") && !"delete".equals(operationKey)&&!"disable".equals(operationKey)) {
				//加入禁用，禁用修改业务角色
				PermissionUtil.addOneGuideToDisablePerm(pageId, appId, bizroledisEditPermCollecction,"4715a0df000000ac");
				PermissionUtil.bizObjPublishAppToDisblePerm(pageId, appId, bizPublishAppCollection,bizroledisEditPermCollecction,"4715a0df000000ac");
				//加入禁用，禁用新增业务角色
				PermissionUtil.addOneGuideToDisablePerm(pageId, appId, bizroledisAddPermCollecction,"47156aff000000ac");
				PermissionUtil.bizObjPublishAppToDisblePerm(pageId, appId, bizPublishAppCollection,bizroledisAddPermCollecction,"47156aff000000ac");
			}else { //否则从两个禁用权限中移除
				//从修改权限中移除
				PermissionUtil.removeoneGuideFromDisablePerm(pageId,bizroledisEditPermCollecction);
				//从新增权限中移除
				PermissionUtil.removeoneGuideFromDisablePerm(pageId,bizroledisAddPermCollecction);
			}
		}
		//保存工作重新赋值
		bizroledisAddPerm.set("bizroledisperm", bizroledisAddPermCollecction);
		bizroledisEditPerm.set("bizroledisperm", bizroledisEditPermCollecction);
		//保存数据
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", "perm_bizrole", new DynamicObject[] {bizroledisAddPerm,bizroledisEditPerm}, OperateOption.create());
		//保存数据失败，返回错误信息
		if (!operationResult.isSuccess()) {
			// A failed role save becomes a KDBizException carrying the result's message and, when
			// present, its error and validation details; the caller catches it and marks its
			// transaction for rollback.
			throw new KDBizException(new ErrorCode("save_impguide_error", 
					ResManager.loadKDString("实施配置中心配置项加入禁用新增和禁用修改业务角色失败！请重新保存，如还是报错请联系管理员，错误原因：", "ImplProjectGuideOp_2", "sys-ricc-opplugin", new Object[0]) + 
					operationResult.getMessage() + 
					(operationResult.getAllErrorOrValidateInfo().isEmpty() ? "" : operationResult.getAllErrorOrValidateInfo().toString())));
			
		}
	}
	
	/**
	 * 向导页配置为受控，需要在受控清单中插入控制记录
	 */
	private void doProceesAppControlledList(String operationKey,DynamicObject obj) {
		// number and name are read only to build the error messages below.
		String number = obj.getString("number");
		String name = obj.getString("name");
		boolean controlled = obj.getBoolean("controlled");
		
		// An entry that is not controlled only drops the controlled-list record of its page, so
		// switching an entry to uncontrolled removes it from the list.
		if(controlled) {
			//获取页面
			DynamicObject pageInfo = (DynamicObject)obj.get("page");
			// A controlled entry without a page cannot be listed, so it fails with a message
			// naming its number and name, and the caller drops it from the operation.
			if(pageInfo == null) {
				throw new KDBizException(new ErrorCode("error", 
						String.format(ResManager.loadKDString("编码：%1$s 名称：%2$s 的单据未绑定页面", "ImplProjectGuideOp_6", "sys-ricc-opplugin", new Object[0]), number,name )));
			}
			String pageNumber = pageInfo.getString("number");
			//获取业务应用
			String bizappid = pageInfo.getString("bizappid");
			//获取业务应用信息
			DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(bizappid, "bos_devportal_bizapp");
			// The app id written to the record is taken from the app object loaded from cache, not
			// from the bizappid string directly.
			String appId = appInfo.getString("id");
			// All permission items of the page's entity are joined with commas into the record's
			// perm field.
			Set<String> permSet = EntityMetadataCache.getPermissionItems(pageNumber);
			
			// The record is looked up by page number, so repeated saves of the same page reuse and
			// overwrite the found record instead of adding a new one.
			QFilter qFilter = new QFilter("page","=",pageNumber);
			//查询受控清单是否已存在
			DynamicObject appcontrolledlist = BusinessDataServiceHelper.loadSingle("ricc_appcontrolledlist", "id,app,page,perm,opuser,createtime",qFilter.toArray());
			
			// Any operation key other than delete creates or refreshes the record; delete removes
			// it.
			if(!"delete".equals(operationKey)) {
				if(appcontrolledlist == null ) {
					appcontrolledlist = BusinessDataServiceHelper.newDynamicObject("ricc_appcontrolledlist");
				}
				appcontrolledlist.set("app", appId);
				appcontrolledlist.set("page", pageNumber);
				appcontrolledlist.set("perm", StringUtils.join(permSet.toArray(),","));
				appcontrolledlist.set("opuser", UserServiceHelper.getCurrentUserId());
				// opuser and createtime are rewritten on every save, so they hold the latest saver
				// and time rather than the first.
				appcontrolledlist.set("createtime",System.currentTimeMillis());				
				OperateOption option = OperateOption.create();
				//生成受控清单
				OperationResult appOperationResult = SaveServiceHelper.saveOperate("ricc_appcontrolledlist", new DynamicObject[] {appcontrolledlist}, option);
				if (!appOperationResult.isSuccess()) {
					throw new KDBizException(new ErrorCode("save_impguide_error",
							String.format(ResManager.loadKDString("编码：%s 名称：%s 生成受控清单失败，请重试！", "ImplProjectGuideOp_4", "sys-ricc-opplugin", new Object[0]), number,name)));
					
				}
			}else {
				if(appcontrolledlist != null ) {
					// Deletes by the found id; a returned count of zero or less is treated as a
					// failure for this entity.
					qFilter = new QFilter("id","=",appcontrolledlist.getLong("id"));
					//删除在可控清单中的记录
					int delNumber = DeleteServiceHelper.delete("ricc_appcontrolledlist", qFilter.toArray()); 
					if(delNumber<=0) {
						throw new KDBizException(new ErrorCode("save_impguide_error",
								String.format(ResManager.loadKDString("编码：%s 名称：%s 受控清单删除失败，请重试！", "ImplProjectGuideOp_5", "sys-ricc-opplugin", new Object[0]), number,name)));
					}
				}
			}
								
		} else if (obj.get("page") != null) {
			// For an uncontrolled entry, every record with that page number is deleted and the
			// count is not checked; an entry with no page is left alone.
			DeleteServiceHelper.delete("ricc_appcontrolledlist", new QFilter("page", "=", obj.getDynamicObject("page").getString("number")).toArray());
		}
	}
	
}
