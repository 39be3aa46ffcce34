/*
 * When the "cleardata" operation runs, an administrator can wipe the ricc basic-data sync
 * configuration. Non-admin users are refused first. delete() then empties three entities and
 * strips the scheme entries from every basic-data item, all inside one new transaction. After that
 * transaction closes, it removes the link between the integration connection and the data source.
 * Any RiccBizException cancels the operation, and the cancel message carries the exception detail.
 */
package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Description: 基础数据相关清理.
 * 1.删除同步方案配置表数据
 * 2.删除日志管理数据
 * 3.基础数据项方案置空
 * 4.删除基础数据同步日志
 * 5.去掉集成连接与数据源的关联
 */
public class BdConfigClearOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BdConfigClearOp.class);

    /** 清理数据的操作编码 */
    private static final String CLEARDATA = "cleardata";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Other operation keys pass through untouched, and only "cleardata" triggers the cleanup.
        String opKey = args.getOperationKey();
        if (StringUtils.equals(CLEARDATA, opKey)) {
            // The admin check runs before anything is deleted, so a non-admin cancel leaves all
            // data in place.
            if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
                args.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "BdConfigClearOp_0", "sys-ricc-opplugin"));
                args.setCancel(true);
                return;
            }
            // 开始删除方案配置表、基础数据项方案，基础数据同步日志数据
            try {
                // delete() wraps every failure inside its transaction as RiccBizException, so this
                // catch reports rolled-back deletions by cancelling the operation.
                delete();
            } catch (RiccBizException e) {
                logger.error("ricc_clearbddata_error: " + CommonUtil.getExceptionDetailInfo(e));
                args.setCancelMessage(ResManager.loadKDString("数据清理出现异常，请联系系统管理员进行处理：", "BdConfigClearOp_1", "sys-ricc-opplugin") + CommonUtil.getExceptionDetailInfo(e));
                args.setCancel(true);
            }
        }
    }

    /**
     * 1.删除同步方案配置表数据
     * 2.删除日志管理数据
     * 3.清空基础数据项方案
     * 4.删除基础数据同步日志
     * 5.去掉集成连接与数据源的关联
     */
    private void delete(){
        // requiresNew opens a transaction of its own, so the four steps below commit or roll back
        // together. markRollback in the catch and close in finally end it.
        TXHandle handler = TX.requiresNew();
        try {
            // A null filter deletes every row of the entity, and the returned count is only
            // logged.
            logger.info(String.format("1.ricc_clearbddata_同步方案配置_成功删除%d", DeleteServiceHelper.delete("ricc_schemeconfig", null)));
            logger.info(String.format("2.ricc_clearbddata_日志管理_成功删除%d", DeleteServiceHelper.delete("ricc_basedata_log", null)));
            logger.info(String.format("3.ricc_clearbddata_基础数据项方案_成功删除%d", deleteBdItemSchemeEntry()));
            logger.info(String.format("4.ricc_clearbddata_基础数据同步日志_成功删除%d", DeleteServiceHelper.delete("ricc_bdsync_log", null)));
        } catch (Exception e) {
            handler.markRollback();
            throw new RiccBizException(e.getMessage(),e);
        } finally {
            handler.close();
        }
        // This runs after the handle is closed, so it is not part of the rollback above. It is
        // reached only when all four steps succeeded, and its result is only logged.
        boolean success = SysParaUtil.iscLinkDelete();
        logger.info("4.ricc_clearbddata_集成连接与数据源_去掉关联%s",String.valueOf(success));
    }

    /**
     * Loads every basic-data item by its primary keys and clears each item's scheme entry
     * collection in memory. It then saves all items in one call and returns the length of the
     * saved array. That count is one per item, not per removed entry: 3 items with 2 entries each
     * return 3.
     */
    private int deleteBdItemSchemeEntry() {
        Object[] pks = QueryServiceHelper.queryPrimaryKeys("ricc_basedata_item",null,null,-1).toArray();
        DynamicObject[] bdItems = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("ricc_basedata_item"));
        for (DynamicObject bdItem : bdItems) {
            DynamicObjectCollection schemeEntry = bdItem.getDynamicObjectCollection("ricc_schemeentry");
            schemeEntry.clear();
        }
        return SaveServiceHelper.save(bdItems).length;
    }
}
