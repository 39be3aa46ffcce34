/*
 * Keeps a form's import-template id text field in step with its import-template base data field.
 * importTemplateIdChange reads the current template and delegates to importTemplateChangeId, which
 * writes the id only when it differs from the stored one.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 引入模板字段联动工具类
 * 配置项上的引入模板（基础资料字段）与引入模板id（文本字段）保持一致，同步引入时按文本字段中的id取模板。
 */
public class ImportTemplateChangeUtil {

    private ImportTemplateChangeUtil() {
    }

    /**
     * 引入模板改变时，引入模板id随之改变；清空模板时清空id
     *
     * @param newImportTemplate 新的引入模板，可为 null
     */
    public static void importTemplateChangeId(DynamicObject newImportTemplate, IFormView view) {
        // The primary key becomes text for comparison; for example, a long key 123 becomes "123".
        String newId = newImportTemplate == null ? null : String.valueOf(newImportTemplate.getPkValue());
        String oldId = (String) view.getModel().getValue(CommonConstant.IMPORT_TEMPLATEID);
        if (!StringUtils.equals(newId, oldId)) {
            view.getModel().setValue(CommonConstant.IMPORT_TEMPLATEID, newId);
        }
    }

    /**
     * 加载数据后，引入模板id与当前环境中的引入模板不一致（例如配置项传输后模板按编码匹配到另一id）时更新id
     */
    public static void importTemplateIdChange(IFormView view) {
        DynamicObject importTemplate = (DynamicObject) view.getModel().getValue(CommonConstant.IMPORT_TEMPLATE);
        // With no template selected the id is left as it is here, whereas
        // importTemplateChangeId(null) would clear it.
        if (importTemplate != null) {
            importTemplateChangeId(importTemplate, view);
        }
    }
}
