/*
 * Builds the show parameter for the data-packet import page and fills it from form and entity
 * metadata. createFormShowParameter4Import reads the form config and picks a form or list show
 * parameter. It then asks getImportType for the import mode and getImportPlugin for the enabled
 * plugin class of the entity's importdata operation, and sets the custom parameters the import
 * page reads. specialFormParameters can then apply extra settings from a JSON string to the same
 * parameter object. Every member is static, and the class holds no state besides its logger.
 */
package kd.sys.ricc.common.datapacket.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Description【代码说明】: 适配器模式：引入模板参数
 * <pre>
 * </pre>
 * 
 */

public class ImportParamAdapter {

    private static final Log logger = LogFactory.getLog(ImportParamAdapter.class);
    
    /**
     * Operation key whose metadata getImportPlugin reads to find the plugin list.
     */
    public static final String IMPORT_OP = "importdata";
    /**
     * Outer keys accepted in the params object of specialFormParameters; each one picks the setter
     * that receives the inner values.
     */
    private static final String SETCUSTOMPARAM = "setCustomParam";
    private static final String SETAPPID = "setAppId";
    private static final String SETCAPTION = "setCaption";
    private static final String ADDCUSTPLUGIN = "addCustPlugin";

    private ImportParamAdapter() {
    }

    /**
     * 获取实体引入类型
     * 
     * @param entityName
     * @return String
     */
    public static String getImportType(String entityName) {
        // Only the account view entity is imported as new data. Every other entity, a null name
        // included, gets overridenew, which makes the caller set key fields and OverrideEntry.
        if ("bd_accountview".equals(entityName)) {
            return "new";
        } else {
            return "overridenew";
        }

    }

    /**
     * 创建模板参数
     * 
     * @param formId
     *            目标界面，也是数据包导入界面
     * @param pageType
     *            ：基础资料物理页面ID，如实物资产用bd_material_list
     * @return FormShowParameter
     */
    public static FormShowParameter createFormShowParameter4Import(String formId, String pageType) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String serviceAppId = formConfig.getAppId();
        /* serviceAppId 为空时默认使用 bos */
        serviceAppId = serviceAppId == null ? "bos" : serviceAppId;
        String appId = formConfig.getBizAppNumber();
        logger.info(String.format("createFormShowParameter4Import serviceAppId:%1$s,appid:%2$s",
            serviceAppId, appId));
        FormShowParameter showParameter = null;
        // A dynamic form page gets a plain form show parameter; any other page type is taken as
        // the list page ID used to open formId as a list.
        if("bos_dynamicform".equals(pageType)) {
            showParameter =
                    ShowParameterUtil.formShowParameter(formId, ShowType.MainNewTabPage, null, null, null);
        }else {
            showParameter = ShowParameterUtil.listShowParameter(formId, pageType,
                ShowType.MainNewTabPage, null, null, "", "");
        }
        
        String entityDisplayName =
            EntityMetadataCache.getDataEntityType(formId).getDisplayName().getLocaleValue();
        String entityName = formConfig.getEntityTypeId();
        // An empty entity type stops the import with a localized business exception before any
        // custom parameter is set.
        if (StringUtils.isEmpty(entityName)) {
            throw new RiccBizException(ResManager.loadKDString("传入的实体名称entityName为空，无法引入",
                "ImportParamAdapter_0", "sys-ricc-common", new Object[0]));
        }
        String importType = getImportType(entityName);
        Operations ops = EntityMetadataCache.getDataEntityOperations(entityName);
        String importPlugin = getImportPlugin(entityName);
        /* 全量引入需要全部替换 */
        if (!"new".equals(importType)) {
            // Override import matches rows by id. For example, formId bd_bomversion_new yields
            // Type overridenew and KeyFields replaced by name, material and bomversionrule,
            // because this check uses the form ID, not the entity name.
            showParameter.setCustomParam("KeyFields", ",id,");
            if ("bd_bomversion_new".equals(formId)) {
                showParameter.setCustomParam("KeyFields", ",name,material,bomversionrule,");
            }
            showParameter.setCustomParam("OverrideEntry", "true");
        }
        showParameter.setAppId(appId);
        showParameter.setCustomParam("Type", importType);
        showParameter.setCustomParam("SetNULL", "true");
        showParameter.setCustomParam("ServiceAppId", serviceAppId);
        showParameter.setCustomParam("CheckRightAppId", appId);
        showParameter.setCustomParam("BillFormId", formId);
        showParameter.setCustomParam("ListName", entityDisplayName);
        // The entity's save operation key is passed both as OpSave and, below, as OperateKey.
        showParameter.setCustomParam("OpSave", ops.getSave());

        // 使用实际的引入操作插件ClassName
        showParameter.setCustomParam("ImportPlugin", importPlugin);

        showParameter.setCustomParam("OperateKey", ops.getSave());
        showParameter.setCustomParam("appId", appId);
        // The tab show type given when the parameter was built is replaced here, so the page opens
        // non-modal.
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        return showParameter;
    }

    /**
     * 功能描述：特殊配置模板的授权客户引入的传参方式添加到FormShowParameter中
     * 
     * @param pageEnterParam
     *            String
     */
    @SuppressWarnings("unchecked")
    public static void specialFormParameters(String pageEnterParam,
        FormShowParameter formShowParameter) {
        // Null or empty input leaves the show parameter unchanged.
        if (StringUtils.isEmpty(pageEnterParam)) {
            return;
        }
        JSONObject jSONObject = JSONObject.parseObject(pageEnterParam);
        // Expects JSON such as
        // {"params":{"setCustomParam":{"Type":"new"},"setCaption":{"c":"Title"}}}. The params
        // object must exist, else the map is null and the loop throws a NullPointerException.
        Map<String, Map<String, Object>> map =
            (Map) jSONObject.getJSONObject("params");
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();
            for (Map.Entry<String, Object> anoentry : tempMap.entrySet()) {
                String name = anoentry.getKey();
                // Each inner value must be a string, or this cast throws a ClassCastException.
                String value = (String) anoentry.getValue();
                // Only setCustomParam uses the inner name. For setAppId and setCaption each inner
                // entry overwrites the previous one, so the last wins, while addCustPlugin adds
                // every value. Unknown outer keys are ignored.
                switch (key) {
                    case SETCUSTOMPARAM:
                        formShowParameter.setCustomParam(name, value);
                        break;
                    case SETAPPID:
                        formShowParameter.setAppId(value);
                        break;
                    case SETCAPTION:
                        formShowParameter.setCaption(value);
                        break;
                    case ADDCUSTPLUGIN:
                        formShowParameter.addCustPlugin(value);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 获取实体引入操作使用的自定义插件名称
     * 
     * @param entityName
     * @return
     */
    @SuppressWarnings("unchecked")
    private static String getImportPlugin(String entityName) {
        // Stays empty when the operation has no parameter, no plugins or no enabled plugin.
        String importPlugin = "";
        // 从实体引入操作的配置参数中读取插件
        Map<String, Object> importOpMap = EntityMetadataCache.getDataEntityOperate(entityName, IMPORT_OP);
        if (importOpMap.containsKey("parameter")) {
            // The casts require the parameter to be a LinkedHashMap and plugins an ArrayList of
            // them; other types throw a ClassCastException.
            LinkedHashMap<String, Object> opParam =
                    (LinkedHashMap<String, Object>) importOpMap.get("parameter");
            if (opParam.containsKey("plugins")) {
                ArrayList<LinkedHashMap<String, Object>> plugins =
                        (ArrayList<LinkedHashMap<String, Object>>) opParam.get("plugins");
                int size = plugins.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        Map<String, Object> p = plugins.get(i);
                        // Only a plugin whose Enabled is Boolean.TRUE counts, and the first in
                        // list order wins. A missing ClassName gives the text null through
                        // String.valueOf.
                        if (Boolean.TRUE.equals(p.get("Enabled"))) {
                            importPlugin = String.valueOf(p.get("ClassName"));
                            break;
                        }
                    }
                }
            }
        }
        return  importPlugin;
    }
}
