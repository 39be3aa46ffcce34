/*
 * Builds the fixed parameter map for exporting an import template: the entity name and number,
 * parent page id, template id and current request context, with parent filling, list export and
 * bill-view export turned off.
 */
package kd.sys.ricc.common.datapacket.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class ExcelExportHelper {
    public static Map<String, Object> prepareExportParams(String entityName, String entityNumber, String pageId,
        Long importTemplateId) {
        // Initial capacity 9 matches the nine entries put below.
        Map<String, Object> params = new HashMap<>(9);
        params.put("fillparent", false);
        params.put("entityname", entityName);
        params.put("parentpageid", pageId);
        params.put("entitynumber",  entityNumber);
        params.put("requestcontext", RequestContext.get());
        params.put("templateId", importTemplateId);
        params.put("byList", Boolean.FALSE);
        params.put("EXPORT_LIST_TYPE", "IMPT");
        params.put("billViewExport", Boolean.FALSE);
        return params;
    }
}
