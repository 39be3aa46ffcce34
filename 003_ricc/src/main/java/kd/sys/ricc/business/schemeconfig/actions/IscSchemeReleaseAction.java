/*
 * Releases the RICC-numbered integration service flows that are still disabled, as one step of
 * scheme initialisation. isOver and doAction each call getDisableServiceFlow afresh. isOver
 * reports the step as done, with full progress, once that query comes back empty. doAction
 * releases whatever the query currently returns in a single batch operation.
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
 *  发布内置集成服务流程
 *  
 */
public class IscSchemeReleaseAction extends AbstractIscInitAction {

    public IscSchemeReleaseAction() {
        super();
        super.setId(1553603468705404930L);
        super.setName(ResManager.loadKDString("发布集成服务流程", "IscSchemeReleaseAction_0", "bamp-ricc-business"));
    }

    @Override
    public boolean isOver() {
        // An empty list counts as finished, so rerunning the step after a successful release skips
        // it instead of releasing again.
        List<Object> flows = getDisableServiceFlow();
        boolean isOver = flows.isEmpty();
        if (isOver) {
            // 已成功发布
            this.getMsg().append(
                    ResManager.loadKDString("服务流程已全部发布", "IscSchemeReleaseAction_2", "sys-ricc-business")
            );
            this.setProgress(5);
        }
        return isOver;
    }

    @Override
    public void doAction() {
        List<Object> flows = getDisableServiceFlow();
        //使用发布操作
        OperateOption option = OperateOption.create();
        // Both option variables are passed as strings to the release operation of isc_service_flow
        // on every call.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        //发布
        OperationResult iscServiceFlow = OperationServiceHelper.executeOperate("release", "isc_service_flow", flows.toArray(new Object[0]), option);
        if (!iscServiceFlow.isSuccess()) {
            //发布失败
            this.setStatus(4);
            // The message joins the operation's own message with the collected error or validation
            // details, or an empty string when there are none.
            this.getMsg().append(String.format(
                    ResManager.loadKDString("发布集成服务流程发生异常:%1$s，%2$s", "IscSchemeReleaseAction_1", "bamp-ricc-business"),
                    iscServiceFlow.getMessage(),
                    iscServiceFlow.getAllErrorOrValidateInfo().isEmpty() ? ""
                            : iscServiceFlow.getAllErrorOrValidateInfo().toString()
            ));
            return;
        }

        // 已成功发布
        this.setStatus(3);
        this.getMsg().append(
                ResManager.loadKDString("服务流程已全部发布", "IscSchemeReleaseAction_2", "sys-ricc-business")
        );
        this.setProgress(5);
    }

    /**
     * 获取未发布的服务流程
     */
    private List<Object> getDisableServiceFlow() {
        // 已禁用
        QFilter qFilter = new QFilter("enable", "=", false)
                .and("number", "like", "RICC%");
        // Only primary keys are read; the filter keeps flows whose enable flag is false and whose
        // number starts with RICC.
        return QueryServiceHelper.queryPrimaryKeys("isc_service_flow", qFilter.toArray(), null, -1);
    }

}
