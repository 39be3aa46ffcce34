/*
 * Builds show parameters for opening lists, forms and the "ricc_log" bill, and works out which
 * page id to treat as the parent. listShowParameter and formShowParameter set only the options
 * that are non-empty, leaving the framework defaults otherwise. The simple variants and the log
 * helpers call them with a fixed template, modal show type and no caption or plugin.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ShowParameterUtil {

    private ShowParameterUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**.
     * 构建显示参数
     * @param formId 业务对象编码
     * @param templateId 显示模板
     * @param customParams 自定义参数
     * @return 显示参数
     * @param qFilterList 过滤条件
     * @param caption 标题
     * @param custPlugin 自定义插件
     */
    public static ListShowParameter listShowParameter(String formId, String templateId, ShowType showType, Map<String, Object> customParams, List<QFilter> qFilterList, String caption, String custPlugin){
        // The list page itself comes from templateId, while formId names the business object whose
        // rows it lists.
        ListShowParameter listShowParameter = new ListShowParameter();
        // 界面的打开方式
        listShowParameter.getOpenStyle().setShowType(showType);
        // 模板id
        listShowParameter.setFormId(templateId);
        // 业务对象表单id
        listShowParameter.setBillFormId(formId);
        listShowParameter.setSendToClient(true);

        if (!StringUtils.isEmpty(caption)) {
            listShowParameter.setCaption(caption);
        }

        // A null or empty filter list leaves the list filter parameter as created.
        if (qFilterList != null && !qFilterList.isEmpty()){
            listShowParameter.getListFilterParameter().setQFilters(qFilterList);
        }

        // 添加自定义插件
        if (!StringUtils.isEmpty(custPlugin)) {
            listShowParameter.addCustPlugin(custPlugin);
        }

        // 自定义参数
        if (customParams != null && !customParams.isEmpty()) {
            // Null or empty maps are skipped, so the parameter keeps its default custom params.
            listShowParameter.setCustomParams(customParams);
        }
        return listShowParameter;
    }

    /**
     * 简单的获取列表显示参数
     * @param formId 业务对象编码
     * @param showType 界面打开打开类型
     * @param qFilter 过滤条件
     * @return 显示参数
     */
    public static ListShowParameter simpleListShowParameter(String formId, ShowType showType, QFilter qFilter){
        // The filter list always has exactly one entry, even when qFilter is null; the template is
        // the standard "bos_list".
        List<QFilter> qFilterList = new ArrayList<>(1);
        qFilterList.add(qFilter);
        return listShowParameter(formId, "bos_list", showType, null, qFilterList, null, null);
    }

    /**.
     * 构建一个简单的表单显示参数
     * @param formId 表单编码
     * @param showType 界面打开打开类型
     * @param customParams  自定义参数
     * @param caption   标题
     * @param custPlugin  自定义插件
     * @return 表单显示参数
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams, String caption, String custPlugin){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // 界面的打开方式
        formShowParameter.getOpenStyle().setShowType(showType);
        // 标题
        if (!StringUtils.isEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }
        // 添加自定义插件
        if (!StringUtils.isEmpty(custPlugin)) {
            formShowParameter.addCustPlugin(custPlugin);
        }
        // 自定义参数
        if (customParams != null && !customParams.isEmpty()) {
            formShowParameter.setCustomParams(customParams);
        }
        return formShowParameter;
    }

    /**
     * 获取简单的表单显示参数
     * @param formId 表单编码
     * @param customParams 自定义参数
     * @return 表单显示参数
     */
    public static FormShowParameter simpleFormShowParameter(String formId, Map<String, Object> customParams){
        // Always opens as a modal dialog without caption or extra plugin.
        return formShowParameter(formId, ShowType.Modal, customParams, null, null);
    }

    public static void showLog(Object selectedId, IFormView view){
        BillShowParameter param = new BillShowParameter();
        param.setFormId("ricc_log");
        // The log record is opened by its primary key in edit status as a modal bill.
        param.setPkId(selectedId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.EDIT);
        view.showForm(param);
    }

    public static void showLogs(IFormView view, QFilter qFilter) {
        // simpleListShowParameter is given a null filter and the real filter is then set through
        // setFilter; the dialog is sized 1000 by 600.
        ListShowParameter param = ShowParameterUtil.simpleListShowParameter("ricc_log", ShowType.Modal, null);
        param.getListFilterParameter().setFilter(qFilter);
        StyleCss style = new StyleCss();
        style.setWidth("1000");
        style.setHeight("600");
        param.getOpenStyle().setInlineStyleCss(style);
        view.showForm(param);
    }

    /**
     * 获取parentPageId
     */
    public static String getParentPageId(IFormView view) {
        // The root page id is used only when the view has no parent view; otherwise the direct
        // parent's page id wins.
        String parentPageId = view.getFormShowParameter().getRootPageId();
        if (view.getParentView() != null) {
            parentPageId = view.getParentView().getPageId();
        }
        return parentPageId;
    }
}
