/*
 * Adds a "view execution data log" toolbar button to a list and, for one selected row, opens the
 * data-copy execution list filtered by the numbers and ids that the row's integration flow
 * reports. registerListener subscribes the button, afterCreateNewData injects it at runtime, and
 * itemClick reads the selection through SelectedIdsAdapter using the riccFormId custom parameter.
 * getFlowVarById turns the flow's output variables into typed lists, and listShowParameter and
 * getParentPageId build the new-tab list page from them.
 */
package kd.bamp.ricc.dynamic.plugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bamp.ricc.dynamic.adapter.SelectedIdsAdapter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 数据传输执行记录
 *
 */
public class CheckFlowLogPlugin extends AbstractListPlugin {
    /**
     * Serves as the button's id, its key and the item key that itemClick matches
     * case-insensitively.
     */
    private static final String CHECK_LOG = "check_log";
    private static final String TOOLBARAP = "toolbarap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this subscription the button added in afterCreateNewData would never reach
        // itemClick.
        this.addItemClickListeners(CHECK_LOG);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Container toolbar = getView().getControl(TOOLBARAP);
        // The toolbar control may be absent from the form; in that case no button is added and
        // clicks never occur.
        if (!Objects.isNull(toolbar)) {
            List<Map<String, Object>> items = new ArrayList<>();
            // 查看执行数据日志
            BarItemAp addDatapacket = new BarItemAp();
            addDatapacket.setId(CHECK_LOG);
            addDatapacket.setKey(CHECK_LOG);
            addDatapacket.setName(new LocaleString(ResManager.loadKDString("查看执行数据日志", "CheckFlowLogPlugin_0", "bamp-ricc-dynamic", new Object[0])));
            // createControl turns the bar item metadata into a control map, which addControls
            // appends to the live toolbar.
            Map<String, Object> controlDataPacket = addDatapacket.createControl();
            items.add(controlDataPacket);
            toolbar.addControls(items);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (CHECK_LOG.equalsIgnoreCase(evt.getItemKey())) {
            // riccFormId tells the adapter which entity's selection to read, since this list may
            // show a dynamically chosen entity.
            String formId = (String) getView().getFormShowParameter().getCustomParam("riccFormId");
            ListSelectedRowCollection listSelectedRows = SelectedIdsAdapter.getSelectedRows(formId, getView());
            if (listSelectedRows == null || listSelectedRows.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择要查看的行！", "CheckFlowLogPlugin_1", "bamp-ricc-dynamic", new Object[0]));
                return;
            }
            // Only one row is allowed because the flow state is fetched for a single primary key.
            if (listSelectedRows.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("请勿选择多行！", "CheckFlowLogPlugin_2", "bamp-ricc-dynamic", new Object[0]));
                return;
            }
            // The returned map may lack either key, so each list is checked separately below.
            Map<String, List> resultMap = getFlowVarById(listSelectedRows.get(0).getPrimaryKeyValue());

            List<QFilter> qFilterList = new ArrayList<>(1);
            QFilter filter = null;
            if (!CollectionUtils.isEmpty(resultMap.get("ricc_number_list"))) {
                filter = new QFilter("number", "in", resultMap.get("ricc_number_list"));
            }
            // Numbers and ids are joined with OR, so a record matches either list; numbers [A, B]
            // with ids [10] give number in (A, B) or id in (10).
            if (!CollectionUtils.isEmpty(resultMap.get("ricc_id_list"))) {
                if (filter == null) {
                    filter = new QFilter("id", "in", resultMap.get("ricc_id_list"));
                } else {
                    filter = filter.or("id", "in", resultMap.get("ricc_id_list"));
                }
            }
            // 全部上传为空的情况
            if (CollectionUtils.isEmpty(resultMap.get("ricc_number_list")) && CollectionUtils.isEmpty(resultMap.get("ricc_id_list"))) {
                // When both lists are empty, filter would still be null; an equality on id 1
                // replaces it so the list is opened with a real filter.
                filter = new QFilter("id", "=", 1L);
            }
            qFilterList.add(filter);
            // The entity goes in as the bill form shown through the bos_list template, with no
            // custom params, caption or extra plugin.
            ListShowParameter listShowParameter = listShowParameter("isc_data_copy_execution", "bos_list", ShowType.MainNewTabPage, null, qFilterList, "", "");
            // Ties the new tab to the parent view's page, or to the root page when there is no
            // parent view.
            listShowParameter.setParentPageId(getParentPageId(this.getView()));
            this.getView().showForm(listShowParameter);
        }
    }

    private Map<String, List> getFlowVarById(Object primaryKeyValue) {
        // Calls the getState method of the remote flow service with the row's primary key; its
        // "output" entry holds the flow variables read below.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "getState", new Object[]{primaryKeyValue});
        Map<String, Object> variables = (Map<String, Object>) result.get("output");
        Iterator<Map.Entry<String, Object>> iterator = variables.entrySet().iterator();
        Map<String, List> resultMap = new HashMap<>(2);
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            if (entry.getKey().equals("ricc_number_list")) {
                // Numbers are copied as strings unchanged.
                List<String> resultList = (List<String>) entry.getValue();
                List<String> idList = new ArrayList<>(5);
                for (String s : resultList) {
                    idList.add(s);
                }
                resultMap.put("ricc_number_list", idList);
            }
            if (entry.getKey().equals("ricc_id_list")) {
                List<String> resultList = (List<String>) entry.getValue();
                // Ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id
                // throws NumberFormatException and aborts the click.
                List<Long> idList = new ArrayList<>(resultList.size());
                for (String s : resultList) {
                    idList.add(Long.valueOf(s));
                }
                resultMap.put("ricc_id_list", idList);
            }
        }
        return resultMap;
    }

    /**
     * Each optional argument is applied only when non-null and non-empty, so callers can pass null
     * or "" to skip it.
     */
    private ListShowParameter listShowParameter(String formId, String templateId, ShowType showType, Map<String, Object> customParams, List<QFilter> qFilterList, String caption, String custPlugin) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(showType);
        // The template id goes into FormId while the entity number goes into BillFormId.
        listShowParameter.setFormId(templateId);
        listShowParameter.setBillFormId(formId);
        listShowParameter.setSendToClient(true);
        if (!StringUtils.isEmpty(caption)) {
            listShowParameter.setCaption(caption);
        }
        if (qFilterList != null && !qFilterList.isEmpty()) {
            listShowParameter.getListFilterParameter().setQFilters(qFilterList);
        }
        if (!StringUtils.isEmpty(custPlugin)) {
            listShowParameter.addCustPlugin(custPlugin);
        }
        if (customParams != null && !customParams.isEmpty()) {
            listShowParameter.setCustomParams(customParams);
        }
        return listShowParameter;
    }

    private String getParentPageId(IFormView view) {
        String parentPageId = view.getFormShowParameter().getRootPageId();
        if (view.getParentView() != null) {
            parentPageId = view.getParentView().getPageId();
        }
        return parentPageId;
    }


}
