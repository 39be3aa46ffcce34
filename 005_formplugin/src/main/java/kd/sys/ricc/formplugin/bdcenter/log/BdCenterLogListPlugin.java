/*
 * Handles the billno link on the data-center sync log list. It loads the clicked log and reads its
 * integration type and scheme. Depending on the type, it opens a new main tab with either the
 * data-copy executions of that trigger or the service-flow process instances of that flow. Other
 * types open nothing.
 */
package kd.sys.ricc.formplugin.bdcenter.log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * <p>
 * <strong>功能说明</strong>：主数据-数据中心同步日志事件处理插件。
 * </p>
 */
public class BdCenterLogListPlugin extends AbstractListPlugin {

    /**
     * 超链接点击事件
     *
     * @param args 点击参数
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // 单号列
        if ("billno".equals(args.getFieldName())) {
            // The default link handling is cancelled before the log is loaded, so a missing log or
            // an unknown type opens no page.
            args.setCancel(true);
            Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()
                    .getPrimaryKeyValue();
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle(selectedId,
                    "ricc_basedata_log");
            // A log deleted since the list loaded gives null; the tip shows its id and type.
            if (Objects.isNull(logDy)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                                        "您要读取的数据在系统中不存在，可能已经被删除。请刷新页面重试！[ID=%s,Type=ricc_basedata_log]",
                                        "BdCenterLogListPlugin_0", "sys-ricc-formplugin", new Object[0]),
                                selectedId));
                return;
            }
            String iscType = logDy.getString("isctype");
            DynamicObject scheme = logDy.getDynamicObject("scheme");
            // The scheme id is the filter value in both branches.
            long schemeId = scheme.getLong("id");
            // The type match ignores case, as the service-flow check below also does.
            if ("isc_data_copy_trigger".equalsIgnoreCase(iscType)) {
                QFilter qFilter = new QFilter("data_copy_trigger", "=", schemeId);
                ListShowParameter listShowParameter = ShowParameterUtil.simpleListShowParameter(
                        "isc_data_copy_execution", ShowType.MainNewTabPage, qFilter);
                listShowParameter.setParentPageId(ShowParameterUtil.getParentPageId(this.getView()));
                // The type is also passed to the opened list as the iscType custom parameter.
                listShowParameter.getCustomParams().put("iscType", "isc_data_copy_trigger");
                this.getView().showForm(listShowParameter);
                return;
            }
            if ("isc_service_flow".equalsIgnoreCase(iscType)) {
                QFilter[] filters = new QFilter[]{new QFilter("flow", "=", schemeId)};
                // Reads at most 500 keys of isc_service_flow_r whose flow is the scheme id.
                // Process instances are then filtered to a flow among those keys, so any keys
                // beyond 500 are not included.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("isc_service_flow_r", filters, null, 500);
                QFilter filter = new QFilter("flow", "in", pks);
                List<QFilter> qFilterList = new ArrayList<>(1);
                qFilterList.add(filter);
                // Opens a bos_list of process instances with CheckFlowLogPlugin attached and no
                // custom parameters, hence getCustomParams is filled afterwards.
                ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter(
                        "isc_sf_proc_inst", "bos_list", ShowType.MainNewTabPage, null, qFilterList, null,
                        "kd.bamp.ricc.dynamic.plugin.list.CheckFlowLogPlugin");
                listShowParameter.setParentPageId(ShowParameterUtil.getParentPageId(this.getView()));
                listShowParameter.getCustomParams().put("iscType", "isc_service_flow");
                this.getView().showForm(listShowParameter);
            }
        }
    }

}
