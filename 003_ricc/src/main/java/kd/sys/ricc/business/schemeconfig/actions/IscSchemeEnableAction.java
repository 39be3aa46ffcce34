/*
 * Enables every disabled data copy trigger whose number starts with "RICC". isOver and doAction
 * both query the same set through getDisableScheme, so once nothing is left disabled the step
 * reports done. doAction runs the "enable" operation on all of them in one call. On failure it
 * only appends a message asking for manual enabling, and it still sets status 3 and progress 5.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;

/**
 * @description 集成方案启用
 */
public class IscSchemeEnableAction extends AbstractIscInitAction {

    public IscSchemeEnableAction() {
        setId(1553603468705404929L);
        setName(ResManager.loadKDString("启用集成启动方案", "IscSchemeEnableAction_0", "bamp-ricc-business"));
    }

    @Override
    public boolean isOver() {
        // An empty result means there is nothing left to enable.
        List<Object> launchers = getDisableScheme();
        boolean isOver = launchers.isEmpty();
        if (isOver) {
            getMsg().append(ResManager.loadKDString("启动方案已全部启用", "IscSchemeEnableAction_2"
                    , "bamp-ricc-business"));
            this.setProgress(5);
        }
        return isOver;
    }

    @Override
    public void doAction() {
        List<Object> launchers = getDisableScheme();
        OperateOption option = OperateOption.create();
        // Operation variables passed to the enable operation, ishasright set to true and isStrict
        // set to false.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        OperationResult enableResult = OperationServiceHelper.executeOperate("enable",
                "isc_data_copy_trigger", launchers.toArray(new Object[0]), option);
        // The message includes the operation's error or validation details only when that
        // collection is non-empty, otherwise an empty string.
        if (!enableResult.isSuccess()) {
            this.getMsg().append(String.format(ResManager.loadKDString("集成方案启用未成功，请手工启用:"
                    + " %1$s,%2$s", "IscSchemeEnableAction_1", "bamp-ricc-business"),
                    enableResult.getMessage(),
                    enableResult.getAllErrorOrValidateInfo().isEmpty() ? "" :
                            enableResult.getAllErrorOrValidateInfo().toString()));
        }
        // Reached on both success and failure of the enable call.
        this.setStatus(3);
        this.getMsg().append(ResManager.loadKDString("启动方案已全部启用", "IscSchemeEnableAction_2",
                "bamp-ricc-business"));
        this.setProgress(5);
    }

    private List<Object> getDisableScheme() {
        // Returns primary keys with no ordering and no row limit (-1), so every matching trigger
        // is included.
        QFilter qFilter = new QFilter("enable", "=", false).and("number", "like", "RICC%");
        return QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger",
                qFilter.toArray(), null, -1);
    }
}
