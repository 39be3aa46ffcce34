/*
 * Fills the form model's "pagetype" field, and for non-standard lists also "custompage", from the
 * list form configuration of the chosen page. A null page clears pagetype, a form with no list
 * config counts as a dynamic form, and any list form other than the three standard list kinds is
 * stored as "custom".
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;

public class PageChangeUtil {

    private static final String PAGETYPE = "pagetype";
    private static final String CUSTOM_PAGE = "custompage";

    /**
     * 页面改变事件
     * @param pageValue 页面信息
     */
    public static void pageChangeEvent(DynamicObject pageValue, IFormView view){
        if (pageValue == null){
            view.getModel().setValue(PageChangeUtil.PAGETYPE, null);
            return;
        }
        // 获取表单FormId
        String formId = pageValue.getString("number");

        // The page's "number" serves as the form id for the cached list form lookup.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(formId);
        // 若获取不到配置信息，则认为是动态表单
        if (listFormConfig == null) {
            view.getModel().setValue(PageChangeUtil.PAGETYPE, "bos_dynamicform");
            return;
        }

        String pageTypeList = listFormConfig.getListFormId();
        // A config whose list form id is a project's own list page gives pagetype "custom" plus
        // that id in custompage; "bos_treelist" goes straight into pagetype and custompage is left
        // as it was.
        if (!pageTypeList.equals("bos_list") && !pageTypeList.equals("bos_templatetreelist") && !pageTypeList.equals("bos_treelist")){
            view.getModel().setValue(PageChangeUtil.PAGETYPE, "custom");
            // 值赋到自定义列表字段上
            view.getModel().setValue(PageChangeUtil.CUSTOM_PAGE, pageTypeList);
        } else {
            view.getModel().setValue(PageChangeUtil.PAGETYPE, pageTypeList);
        }
    }
}
