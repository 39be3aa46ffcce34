/*
 * Static helpers for data-packet work. They return the localized tip shown when a switch is off,
 * read the public parameter "importtrmplatehasid", and open a modal list of packets for selection.
 * openSelectPacketForm merges its own keys with the calling view's custom parameters. It filters
 * the list to packets with status "A" and packettype "1", and routes the close event back to the
 * named plugin under the action "select_packet".
 */
package kd.bamp.ricc.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @description: 公共工具类
 */
public class CommonUtil {
    /**
     * 获取没有打开导入模板包含内码开关的提示语
     *
     * @return 提示语
     */
    public static String getImportTemplateTips() {
        return ResManager.loadKDString("没有打开全量引入模板包含内码开关，请先到配置工具->参数配置->系统参数->公共参数 打开全量引入模板包含内码开关","DynamicServiceHelper_0","bamp-ricc-dynamic",new Object[0]);
    }

    /**
     * 是否打开导入模板包含内码开关
     */
    public static boolean isOpenImportTemplateId() {
        Object importtrmplatehasid = SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid");
        if (null != importtrmplatehasid) {
            // A stored non-Boolean value would fail this cast. An unset parameter falls through to
            // false.
            return (Boolean) importtrmplatehasid;
        }
        return false;
    }

    /**
     * 打开选择数据包窗体/数据包提交窗体
     */
    public static void openSelectPacketForm(ListSelectedRowCollection listSelectedRows, String dataListPageId, Map<String, Object> custParam, IFormView view, String callBackPluginName) {
        //自定义参数
        Map<String, Object> customParams = new HashMap<>(8);
        //标记打开页面的类型
        customParams.put("dataPacketOpenFrom", "openFromGuide");
        //传入列表页面选中的数据序列化对象JSON字符串
        customParams.put("selectedData", listSelectedRows.serialize());
        // Because putAll runs after the first two puts, a same-named key in the calling view's
        // parameters overrides dataPacketOpenFrom or selectedData. ServiceAppId, parentPageId and
        // custParam are put afterwards, so they always win.
        customParams.putAll(view.getFormShowParameter().getCustomParams());
        // This copies the view's "RiccServiceAppId" under the key "ServiceAppId". If the view
        // lacks it, the value is null.
        customParams.put("ServiceAppId", view.getFormShowParameter().getCustomParam("RiccServiceAppId"));
        //设置当前列表页面id
        customParams.put("parentPageId", dataListPageId);
        //调用者相关参数
        customParams.put("custParam", custParam);
        //数据包是当前状态的
        QFilter filter = new QFilter("status", "=", "A");
        //过滤的类型为自定义数据包
        filter.and(new QFilter("packettype", "=", "1"));

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //初始化数据包列表页面
        listShowParameter.setFormId("bos_list");
        // bos_list is the generic list form, and the bill form id chooses which entity it lists.
        listShowParameter.setBillFormId("ricc_datapacket_lo");
        listShowParameter.setSendToClient(true);

        listShowParameter.getListFilterParameter().setQFilters(Collections.singletonList(filter));
        listShowParameter.setCustomParams(customParams);

        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        listShowParameter.getOpenStyle().setInlineStyleCss(style);

        // The form that closes reports back to callBackPluginName with the action key
        // "select_packet", which that plugin must handle.
        listShowParameter.setCloseCallBack(new CloseCallBack(callBackPluginName, "select_packet"));
        view.showForm(listShowParameter);
    }


}
