/*
 * Export task that, except for import templates, replaces the default key list with keys queried
 * under "ricc_exportall". The filters come from the entity's ricc_configitems record. A record
 * that forbids full export stops the task with a business exception. A missing record or an empty
 * filter string gives null filters.
 */
package kd.bamp.ricc.dynamic.task;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportDataTask;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RiccExportDataTask extends ExportDataTask {

    private static final Log log = LogFactory.getLog(RiccExportDataTask.class);

    @Override
    protected List<Object> getAllPkIds() {

        // The superclass result is still computed, but it is returned only for bos_importtemplate.
        List<Object> listPkIds = super.getAllPkIds();
        String entityNumber = this.getEntityNumber();

        if ("bos_importtemplate".equals(entityNumber))
            return listPkIds;

        QFilter[] filters = getExportAllFiltersByNumber(entityNumber);
        listPkIds = QueryServiceHelper.queryPrimaryKeys("ricc_exportall", this.getEntityNumber(), filters, null, -1);

        // distinct drops repeated keys while keeping the order in which each key first appears.
        return listPkIds.stream().distinct().collect(Collectors.toList());
    }


    /**
     * Returns null when the entity has no config record or no stored filter. That null is passed
     * to the key query unchanged.
     */
    private QFilter[] getExportAllFiltersByNumber(String entityNumber) {
        QFilter qFilter = new QFilter("page.number", "=", entityNumber);
        DynamicObject config = QueryServiceHelper.queryOne("ricc_configitems",
                "canexportall, exportfilters_tag", qFilter.toArray());

        if (config != null) {
            boolean canExportAll = config.getBoolean("canexportall");
            if (!canExportAll) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("实体 %s 不支持全量打包","RiccExportDataTask_0","bamp-ricc-dynamic",new Object[0]), entityNumber));
            }
            String filterStr = config.getString("exportfilters_tag");

            if (!StringUtils.isEmpty(filterStr)) {
                // The stored tag is JSON for a CRCondition. Its filter condition is resolved
                // against the entity's metadata.
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), crCondition.getFilterCondition());
                // buildFilter must run before getQFilter, which reads the filter that this step
                // produces.
                fb.buildFilter();
                return fb.getQFilter().toArray();
            }
        }
        return null;
    }


}
