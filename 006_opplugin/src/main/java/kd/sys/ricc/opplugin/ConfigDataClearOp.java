/*
 * When the "cleardata" operation runs, an administrator can reset the ricc configuration. The run
 * deletes parameter configuration and authorization data. It also removes two preset business
 * roles with their user assignments and the common role, plus destination accounts, packets,
 * transfer tasks, logs and initialization records. Finally it disables the ricc third-party app if
 * it is enabled. Everything runs in one new transaction. Any exception marks the transaction for
 * rollback and is rethrown as RiccBizException, which beforeExecuteOperationTransaction turns into
 * a cancel message with the exception detail.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Description: 清理配置数据
 * 1.删除参数配置的配置数据以及授权数据
 * 2.删除预置业务角色、用户分配及通用角色
 * 3.清空目标数据中心管理
 * 4.清空传输包管理
 * 5.清空在线传输任务
 * 6.清空日志管理
 * 7.清空初始化记录表
 * 8.禁用已启用的ricc第三方应用
 */
public class ConfigDataClearOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ConfigDataClearOp.class);

    /** 清理数据的操作编码 */
    private static final String CLEARDATA = "cleardata";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Only the "cleardata" key triggers the cleanup, and other operations are not affected.
        String opKey = args.getOperationKey();
        if (StringUtils.equals(CLEARDATA, opKey)) {
            // Non-admin users are cancelled before any data or cache is touched.
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "ConfigDataClearOp_0", "sys-ricc-opplugin"));
                args.setCancel(true);
                return;
            }
            // 开始删除配置表，授权数据，预置角色数据，目标数据表，传输及日志数据等
            try {
                // Failures inside delete() have already rolled back its transaction; here they
                // only become the cancel message.
                delete();
            } catch (RiccBizException e) {
                logger.error("ricc_clearconfigdata_error: " + CommonUtil.getExceptionDetailInfo(e));
                args.setCancelMessage(ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：", "ConfigDataClearOp_1", "sys-ricc-opplugin") + CommonUtil.getExceptionDetailInfo(e));
                args.setCancel(true);
            }
        }
    }

    /**
     * 1.删除参数配置的配置数据以及授权数据
     * 2.删除预置业务角色、用户分配及通用角色
     * 3.清空目标数据中心管理
     * 4.清空传输包管理
     * 5.清空在线传输任务
     * 6.清空日志管理
     * 7.清除初始化记录表数据
     * 8.禁用已启用的ricc第三方应用
     */
    private void delete(){
        // A separate transaction makes all deletions and the app disable succeed or fail as a
        // unit.
        TXHandle handler = TX.requiresNew();
        try {
            // A null filter removes every row of ricc_initconfig, and the count is logged.
            logger.info(String.format("1.ricc_cleardata_参数配置的配置数据以及授权数据_成功删除%d", DeleteServiceHelper.delete("ricc_initconfig", null)));
            // 清除管控配置缓存
            SysParaUtil.cleanControlConfigCache();
            // The same two role ids feed both filters. roleFilter matches user assignments by
            // their bizrole field, and idFilter matches the roles themselves by id.
            Long[] preinsBizRoles = {1407809474541912064L, 1407814994422136832L};
            QFilter[] roleFilter = {new QFilter("bizrole", "in",preinsBizRoles)};
            QFilter[] idFilter = {new QFilter("id", "in",preinsBizRoles)};
            //1.2 删除预置业务角色的用户分配
            logger.info(String.format("1.2ricc_cleardata_预置业务角色用户分配成功删除%d",DeleteServiceHelper.delete("perm_userbizrole", roleFilter)));
            //1.3 删除预置业务角色
            logger.info(String.format("1.3ricc_cleardata_预置业务角色成功删除%d",DeleteServiceHelper.delete("perm_bizrole", idFilter)));
            //1.4通用角色
            logger.info(String.format("1.4ricc_cleardata_预置通用角色成功删除%d",DeleteServiceHelper.delete("perm_role", new QFilter("number","=","RICC_COMMON_ROLE_S").toArray())));
            // This is called after the three permission deletions, so cached permission data no
            // longer holds the removed roles. It runs before the transaction commits.
            PermissionServiceHelper.clearAllCache();
            // Each of these deletions uses a null filter, so the whole entity is emptied.
            logger.info(String.format("2.ricc_cleardata_目标数据中心管理_成功删除%d", DeleteServiceHelper.delete("ricc_destaccount", null)));
            logger.info(String.format("3.ricc_cleardata_传输包管理_成功删除%d", DeleteServiceHelper.delete("ricc_datapacket", null)));
            logger.info(String.format("4.ricc_cleardata_在线传输任务_成功删除%d", DeleteServiceHelper.delete("ricc_transfertask", null)));
            logger.info(String.format("5.ricc_cleardata_日志管理_成功删除%d", DeleteServiceHelper.delete("ricc_log", null)));
            logger.info(String.format("6.ricc_cleardata_初始化记录表清空成功%d", DeleteServiceHelper.delete("ricc_initcheck" , null)));
            //ricc第三方应用已启用时将其禁用
            DynamicObject thirdApp = BusinessDataServiceHelper.loadSingle("openapi_3rdapps", "id,enable", new QFilter("number", "=","ricc").toArray());
            if (thirdApp != null){
                String enable = thirdApp.getString("enable");
                // enable is compared as the string "1", and any other value leaves the app as it
                // is.
                if ("1".equals(enable)) {
                    // Disabling goes through the app's own "disable" operation with its id and
                    // default options.
                    OperationResult result     = OperationServiceHelper.executeOperate("disable",
                            "openapi_3rdapps", new Object[] {thirdApp.get("id")},
                            OperateOption.create());
                    // A failed disable throws, and the catch below then rolls back every deletion
                    // made in this method. The message combines all error or validation info with
                    // the validate result.
                    if (!result.isSuccess()) {
                        throw new RiccBizException(String.format(
                                ResManager.loadKDString("ricc第三方应用禁用失败：%1$s%2$s", "InitConfigFormPlugin_8", "sys-ricc-formplugin", new Object[0]),
                                result.getAllErrorOrValidateInfo(), result.getValidateResult()));
                    }
                }
            }

        } catch (Exception e) {
            // Marking rollback before rethrowing undoes all steps already executed in this
            // transaction.
            handler.markRollback();
            throw new RiccBizException(e.getMessage(),e);
        } finally {
            handler.close();
        }
    }
}
