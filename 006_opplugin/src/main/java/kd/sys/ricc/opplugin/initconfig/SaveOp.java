/*
 * Saves a configuration record and updates the permissions and shared settings that depend on it.
 * The framework is first asked to load the environment role, environment entries, user entries and
 * import-template flag. Inside the operation transaction, each record's change-permission setting
 * and exception users are compared with the stored configuration to update permissions, and the
 * flag is saved as a public parameter. If a record fails, its transaction is marked for rollback,
 * an error is reported and the whole operation is cancelled. After the transaction, the
 * control-configuration cache is cleared.
 */
package kd.sys.ricc.opplugin.initconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.SysParaUtil;

public class SaveOp extends AbstractOperationServicePlugIn
{
    private static final Log logger = LogFactory.getLog(SaveOp.class);
    private static final String ENV_ROLE = "envrole";
    public static final String ENVTYPEINFO = "envtypeinfo";
    public static final String ENV_ENTRY = "enventry";
    public static final String USER_ENTRY = "user_entry";
    public static final String IMPORT_TEMPLATE_HASID = "importtemplatehasid";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        super.onPreparePropertys(e);
        // These four fields are read later by getBasicSetChange, permInitOrUpdate and doExtaSave,
        // so they must be loaded with the entities.
        e.getFieldKeys().add(ENV_ROLE);
        e.getFieldKeys().add(ENV_ENTRY);
        e.getFieldKeys().add(USER_ENTRY);
        e.getFieldKeys().add(IMPORT_TEMPLATE_HASID);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs)
    {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        // Entities are handled one at a time; a failure in any of them cancels the operation
        // through the args.
        for (DynamicObject obj : beginOperationTransactionArgs.getDataEntities())
        {
            doExtaSave(obj, beginOperationTransactionArgs);
        }
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        
        // A cache error is only logged, so it never changes the result of the save that has
        // already run.
        try {
            logger.info("SaveOp.afterExecuteOperationTransaction执行清空配置项缓存数据");
            // 清空配置项缓存
            SysParaUtil.cleanControlConfigCache();
        } catch (Exception ex) {
            logger.error("清除参数配置分布式缓存失败。", ex);
        }
    }

    // 保存参数配置数据
    private void doExtaSave(DynamicObject initConfigDy, BeginOperationTransactionArgs beginOperationTransactionArgs) {
        // TX.required joins the current transaction or opens one, and markRollback below makes it
        // roll back when the handle closes.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Permissions are updated before the flag is saved, and an exception from either
                // step lands in the catch.
                permInitOrUpdate(initConfigDy); // 授权初始化或修改

                // 导入模板的hasId公用参数单独设置
                SysParaUtil.savePublicParameter("importtrmplatehasid", initConfigDy.get(IMPORT_TEMPLATE_HASID));
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("参数配置保存失败。", e);
                operationResult.addErrorInfo(
                        new ValidationErrorInfo("", initConfigDy.getPkValue(), 0, 0, "initConfig_saveOp",
                                ResManager.loadKDString("ricc操作错误提示", "SaveOp_0", "sys-ricc-opplugin", new Object[0]),
                                String.format(ResManager.loadKDString("保存失败。%s", "SaveOp_1", "sys-ricc-opplugin", new Object[0]), e.getMessage()),
                                ErrorLevel.Error));
                // The map labels the failed entry with the configuration name in the operation
                // result.
                Map<Object, String> map = new HashMap<>(1);
                map.put("ricc_initconfig", ResManager.loadKDString("参数配置", "SaveOp_2", "sys-ricc-opplugin", new Object[0]));
                operationResult.setBillNos(map);
                // Cancelling and replacing the entities with an empty array stops the framework
                // from saving any record of this operation.
                beginOperationTransactionArgs.setCancelOperation(true);
                beginOperationTransactionArgs.setDataEntities(new DynamicObject[0]);
            }
        }
    }

    /**
     * 授权初始化或修改
     */
    private void permInitOrUpdate(DynamicObject initConfigDy) {
        // Null when no environment entry matches the record's environment role.
        String newBasicSetChange = getBasicSetChange(initConfigDy);
        DynamicObjectCollection excepUserEntryDc = initConfigDy.getDynamicObjectCollection(USER_ENTRY);

        DynamicObject oldInitConfig = SysParaUtil.getInitConfig();
        // With no stored configuration, old equals new and the kick-out list stays empty; the
        // permission update then sets the rights up from the new setting.
        String oldBasicSetChange = newBasicSetChange;
        List<Object> kickOutUserList = new ArrayList<Object>();
        if (oldInitConfig != null) {
            oldBasicSetChange = getBasicSetChange(oldInitConfig);
            DynamicObjectCollection oldExcepUserEntryDc = oldInitConfig.getDynamicObjectCollection(USER_ENTRY);
            // 取被剔除的用户ID，old,new
            kickOutUserList = getKickOutUser(oldExcepUserEntryDc, excepUserEntryDc);
        }
        // Example: if the stored exception users are 1, 2 and 3 and the new ones are only 2, users
        // 1 and 3 are passed as kicked out.
        PermissionUtil.initOrUpdateRiccPerm(oldBasicSetChange, newBasicSetChange, excepUserEntryDc, kickOutUserList);
    }

    /**
     * 基础资料变更提示的属性值
     */
    private String getBasicSetChange(DynamicObject initConfigDy) {
        String envRole = initConfigDy.getString(ENV_ROLE); // 环境角色
        DynamicObjectCollection envEntryDataDc = initConfigDy.getDynamicObjectCollection(ENV_ENTRY); // 基础资料变更提示设置
        // The first entry whose type equals the role wins, and later entries with the same type
        // are ignored.
        for (DynamicObject envEntryData : envEntryDataDc) {
            String envTypeInfo = envEntryData.getString(ENVTYPEINFO); // 环境角色
            if (envTypeInfo.equals(envRole)) {
                return envEntryData.getString(ConfigControlItems.CHANGE_PERM_TYPE.getValue());
            }
        }
        return null;
    }

    /**
     * 获取被剔除的用户ID
     */
    private List<Object> getKickOutUser(DynamicObjectCollection originExceptionUser, DynamicObjectCollection newExceptionUser) {
        List<Object> kickOutList = new ArrayList<>();
        // If there were no stored exception users, nobody can have been removed.
        if (originExceptionUser.isEmpty()) {
            return kickOutList;
        }
        List<Object> originUserList = new ArrayList<>();
        for (DynamicObject originUser : originExceptionUser) {
            originUserList.add(originUser.getLong("user_id"));
        }
        // An empty new list means every stored exception user was removed.
        if (newExceptionUser.isEmpty()) {
            return originUserList;
        }
        List<Object> newUserList = new ArrayList<>();
        for (DynamicObject excUser : newExceptionUser) {
            newUserList.add(excUser.get("user_id"));
        }
        // Keeps the stored order and any duplicates; for example, old 5, 6, 7 and new 6 give 5, 7.
        kickOutList = originUserList.stream().filter(o -> !newUserList.contains(o)).collect(Collectors.toList());
        return kickOutList;
    }
}
