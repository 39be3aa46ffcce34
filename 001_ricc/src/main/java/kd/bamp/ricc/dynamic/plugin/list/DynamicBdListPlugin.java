/*
 * Extends the dynamic list with a base-data sync button and an add-to-transfer-package button,
 * both gated on a selection, export permission on the entity and the import-template switch. Sync
 * opens a modal confirm form; its close callback builds a task key from the selection and target
 * environment, checks a distributed cache entry for that key and, if none exists, opens a modal
 * progress form carrying the key. Add-to-package opens the package selector, and a "select_packet"
 * callback returning "success" shows a confirmation. afterQueryOfExport also clears the indirect
 * rate when exchange-rate data is exported.
 */
package kd.bamp.ricc.dynamic.plugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bamp.ricc.util.CommonUtil;
import kd.bamp.ricc.util.PermissionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.control.BarItemAp;

/**
 * 生成列表插件baseData
 */
public class DynamicBdListPlugin extends DynamicListPlugin {
    /**
     * 菜单
     */
    private static final String TOOLBAR = "toolbarap";

    /**
     * 基础数据同步按钮
     */
    private static final String SYNC_KEY = "ricc_sync";
    /**
     * 同步单据的同步确认事件
     */
    private static final String BDSYNC_CONFIRM_ACTION = "bdsync_confirm";
    /**
     * 添加到传输包按钮
     */
    private static final String ADDATAPACKT_KEY = "add_datapacket";
    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    private static final String BAMP_RICC_DYNAMIC = "bamp-ricc-dynamic";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(SYNC_KEY, ADDATAPACKT_KEY);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Read once before the branch so the same selection is reused when opening the package
        // selector.
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        // The sync key is compared case-insensitively while the package key must match exactly;
        // both share the checks below.
        if (SYNC_KEY.equalsIgnoreCase(itemKey) || ADDATAPACKT_KEY.equals(itemKey)) {
            if (listSelectedRows == null || listSelectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要处理的数据！", "DynamicBdListPlugin_5", BAMP_RICC_DYNAMIC, new Object[0]));
                return;
            }

            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
            String entityName = this.getView().getFormShowParameter().getCaption();
            // Permission is checked on the entity from riccFormId, while the message names it by
            // the list caption.
            if (!PermissionUtil.hasExportPerm(entityNumber)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该功能依赖【%s】的数据引出权限，请联系管理员分配【引出数据(按引入模板)】操作的权限后再试", "DynamicBdListPlugin_6", BAMP_RICC_DYNAMIC, new Object[0]), entityName));
                return;
            }
            // Both actions depend on the import-template setting; when it is off, CommonUtil
            // supplies the error text.
            if (!CommonUtil.isOpenImportTemplateId()) {
                this.getView().showErrorNotification(CommonUtil.getImportTemplateTips());
                return;
            }
        }

        if (SYNC_KEY.equalsIgnoreCase(itemKey)) {
            showBdSyncConfirm();
        } else if (ADDATAPACKT_KEY.equals(itemKey)) {
            CommonUtil.openSelectPacketForm(listSelectedRows, this.getView().getPageId(), null, this.getView(), getPluginName());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Container toolbar = getView().getControl(TOOLBAR);
        if (!Objects.isNull(toolbar)) {
            List<Map<String, Object>> items = new ArrayList<>();
            // 添加到传输包
            BarItemAp addDataPacket = new BarItemAp();
            addDataPacket.setId(ADDATAPACKT_KEY);
            addDataPacket.setKey(ADDATAPACKT_KEY);
            addDataPacket.setName(new LocaleString(ResManager.loadKDString("添加到传输包", "DynamicBdListPlugin_7", BAMP_RICC_DYNAMIC, new Object[0])));
            // Hover tooltip explaining why the button may be disabled and which setting enables
            // it.
            Tips tips = new Tips();
            tips.setContent(new LocaleString(ResManager.loadKDString("当前环境不支持添加到传输包时，按钮会被锁定，如需支持请到实施配置中心【基础设置】->【参数设置】修改环境管控配置，打开支持添加到传输包开关。", "DynamicButtonListPlugin_9", BAMP_RICC_DYNAMIC, new Object[0])));
            tips.setType("text");
            tips.setShowIcon(false);
            tips.setTriggerType("hover");
            addDataPacket.setCtlTips(tips);

            Map<String, Object> addPacketControl = addDataPacket.createControl();
            items.add(addPacketControl);
            toolbar.addControls(items);
            // Runs after addControls so the new button exists; it is enabled only when the
            // canAddPacket custom parameter is true.
            this.getView().setEnable(this.canAddPacket(), new String[]{ADDATAPACKT_KEY});
        }
    }

    private boolean canAddPacket() {
        Object canAddPacket = getView().getFormShowParameter().getCustomParam("canAddPacket");
        if (canAddPacket != null) {
            // Assumes the parameter holds a Boolean; any other type makes this cast throw.
            return (Boolean) canAddPacket;
        }
        return false;
    }

    /**
     * 显示基础资料同步确认页面
     */
    private void showBdSyncConfirm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_bdsync_confirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setAppId("1KBEY0C69Q92");
        // 设置回调
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BDSYNC_CONFIRM_ACTION));
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Calls the parent first so DynamicListPlugin still handles its own callbacks.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (BDSYNC_CONFIRM_ACTION.equalsIgnoreCase(actionId)) {
            showSyncProgressForm(event);
        } else if ("select_packet".equalsIgnoreCase(actionId)) {
            this.afterReturnPacketForm(event);
        }
    }

    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        String returnData = (String) closedCallBackEvent.getReturnData();
        // Only a "success" return, in any case, triggers the notification; other results close
        // silently.
        if (returnData != null && "success".equalsIgnoreCase(returnData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。", "DynamicBdListPlugin_8", BAMP_RICC_DYNAMIC, new Object[0]));
        }

    }

    /**
     * 显示同步进度页面
     */
    private void showSyncProgressForm(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Confirmation is signalled by a Map return; any other return data, including null, opens
        // nothing.
        if (returnData instanceof Map) {
            // 目标环境编号
            Map<String, Object> syncParam = (Map<String, Object>) returnData;
            String tarEnvKey = (String) syncParam.get("number");
            String taskKey = genTaskKey(tarEnvKey);

            DistributeSessionlessCache cache;
            cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            String accountId = RequestContext.get().getAccountId();
            // A null key from genTaskKey also stops here, so the user sees both genTaskKey's tip
            // and this one. Otherwise the cache key joins account id, task key and the
            // "ricconcekey" suffix; an existing entry blocks a second sync of the same selection
            // to the same target.
            if (taskKey == null || cache.contains(accountId + taskKey + "ricconcekey")) {
                this.getView().showTipNotification(ResManager.loadKDString("您勾选的数据已经在执行同步了，请等待任务执行完成以后查看执行结果", "DynamicBdListPlugin_3", BAMP_RICC_DYNAMIC, new Object[0]));
                return;
            }

            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ricc_bdsync_progress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setAppId("1KBEY0C69Q92");
            // The confirm form's returned parameters, including the target environment number, are
            // passed on together with the entity and page context below.
            showParameter.setCustomParams(syncParam);
            showParameter.setCustomParam("parentPageId", this.getView().getPageId());
            showParameter.setCustomParam("entityNumber", entityNumber);
            showParameter.setCustomParam("entityName", this.getView().getFormShowParameter().getCaption());
            showParameter.setCustomParam("pageType", this.getView().getFormShowParameter().getCustomParam("pageType"));
            showParameter.setCustomParam("pageEnterParam", this.getView().getFormShowParameter().getCustomParam("pageenterparam"));
            showParameter.setCustomParam("importtemplateid", this.getView().getFormShowParameter().getCustomParam("importtemplateid"));
            // 设置键唯一性
            Set<String> taskKeySet = new HashSet(1);
            taskKeySet.add(taskKey);
            showParameter.setCustomParam("ricconcekey", taskKeySet);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 执行引出之前 汇率数据
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // Only bd_exrate_tree rows are altered; for any other entity, or an empty result, the
        // export passes through unchanged.
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
        DynamicObject[] queryValues = e.getQueryValues();
        if (queryValues != null && queryValues.length != 0) {
            // 汇率非直接数据不传出
            if ("bd_exrate_tree".equals(entityNumber)) {
                for (DynamicObject exrate : queryValues) {
                    exrate.set("indirectexrate", null);
                }
            }
        }
    }


    /**
     * 生成同步任务的key
     *
     * @param envKey 目标环境编号
     */
    private String genTaskKey(String envKey) {
        // Builds the key from the first row's primary key, the row count, the last row's primary
        // key, the progress form id and the environment; rows 101 and 205 of 3 selected with env
        // "dev" give "1013205ricc_bdsync_progressdev".
        ListSelectedRowCollection rows = getSelectedRows();
        if (!rows.isEmpty()) {
            return rows.get(0).getPrimaryKeyValue().toString()
                    + rows.size() + rows.get(rows.size() - 1).getPrimaryKeyValue().toString()
                    + "ricc_bdsync_progress"
                    + envKey;
        }
        this.getView().showTipNotification(ResManager.loadKDString("找不到您勾选的列表数据了，请重新操作试试", "DynamicBdListPlugin_4", BAMP_RICC_DYNAMIC, new Object[0]));
        return null;
    }
}
