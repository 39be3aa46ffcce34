/*
 * Provides stateless static queries over configuration guides, the app blacklist, transfer data
 * centers, user phones and transfer tasks. Most of the code supports "one-key" packing. getAllPks
 * and getAllSelectDatas load a guide by number with ONK_KEY_SELECT_FIELDS, then pass it to
 * getExportAllFiltersByGuideDy. That method turns the stored JSON condition into QFilters, and the
 * filters are then used to fetch every matching primary key of the guide's entity. Results use a
 * few sentinels instead of exceptions: null filters, 0 for no data center and "" for no phone.
 */
package kd.sys.ricc.common.query;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

public class CommonQuery {

    private CommonQuery() {
        // Throwing even from the private constructor stops reflective instantiation as well.
        throw new IllegalStateException("Utility class");
    }

    /**
     * The aliases entitynumber, canexportall and exportfilters_tag are exactly the fields
     * getExportAllFiltersByGuideDy reads, so a guide loaded with a different select list would not
     * provide them.
     */
    public static final String ONK_KEY_SELECT_FIELDS = "page.basedatafield.number as entitynumber,canexportall, exportfilters_tag";

    /**
     * 根据打包类型查询向导
     *
     * @param packetType 打包类型
     * @return 向导
     */
    public static DynamicObjectCollection queryGuideByIds(Object ids, String packetType) {
        // ids go straight into an "in" filter on id; the packet type then picks which entity and
        // column set is queried.
        QFilter qFilter = new QFilter("id", "in", ids);
        // The CONFIG columns (bizappid, entityid, relylevel, ...) differ from the BASEDATA columns
        // (appid, canexcel), so callers must read fields that match the packet type they passed.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            return QueryServiceHelper.query("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam", qFilter.toArray());
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return QueryServiceHelper.query("ricc_basedata_item", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam", qFilter.toArray());
        }
        // A null or unrecognized packet type returns null rather than an empty collection; the
        // enum values are the receivers of equals, so a null packetType does not throw.
        return null;
    }

    /**
     * 根据打包类型查询向导
     *
     * @param packetType 打包类型
     * @return 向导
     */
    public static DynamicObject queryGuideById(Object id, String packetType) {
        // This is the single-id counterpart of queryGuideByIds, with the same two column sets and
        // the same null result for other packet types.
        QFilter qFilter = new QFilter("id", "=", id);
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne("ricc_configitems", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam", qFilter.toArray());
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne("ricc_basedata_item", "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam", qFilter.toArray());
        }
        return null;
    }

    /**
     * 根据编号查询向导配置
     *
     * @param number      配置编号
     * @param selectField 查询字段
     * @return 配置
     */
    public static DynamicObject queryGuideByNumber(Object number, String selectField) {
        QFilter qFilter = new QFilter("number", "=", number);
        // selectField is passed through verbatim as the select list, so the returned row holds
        // only those fields and aliases.
        return QueryServiceHelper.queryOne("ricc_configitems", selectField, qFilter.toArray());
    }

    /**
     * 根据编号查询向导配置
     *
     * @param numbers     配置编号集合
     * @param selectField 查询字段
     * @return 配置
     */
    public static DynamicObjectCollection queryGuideByNumbers(List<String> numbers, String selectField) {
        QFilter qFilter = new QFilter("number", "in", numbers);
        return QueryServiceHelper.query("ricc_configitems", selectField, qFilter.toArray());
    }

    /**
     * 根据编号查询向导配置
     *
     * @param numbers     配置编号集合
     * @param selectField 查询字段
     * @return 配置
     */
    public static DynamicObjectCollection queryGuideByNumbers(Object[] numbers, String selectField) {
        // Same as the List overload, but accepts the numbers as an array.
        QFilter qFilter = new QFilter("number", "in", numbers);
        return QueryServiceHelper.query("ricc_configitems", selectField, qFilter.toArray());
    }

    /**
     * 查询应用黑名单
     *
     * @param qfitlters 查询条件
     * @return 黑名单中无匹配记录时为true
     */
    public static boolean queryAppBlackList(QFilter[] qfitlters) {
        String selectProperty = "appnum";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_app_blacklist", selectProperty, qfitlters);
        // Returns true only when the load yields an empty array, meaning no blacklist row matches
        // the given filters.
        return dynamicObjects.length <= 0;
    }

    /**
     * 查询受控的配置项
     *
     * @return controledItems 受控的配置项
     */
    public static DynamicObject[] getControlledItems() {
        // Both conditions must hold: controlled is true and enable equals "1".
        QFilter qFilter = new QFilter("controlled", "=", Boolean.TRUE).and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.load("ricc_configitems", "id,number,name,rightpage,controlled", qFilter.toArray());
    }

    /**
     * 查询默认的传输目标数据中心
     *
     * @return transferTargetDatacenterId 传输目标数据中心id
     */
    public static long getDefaultDataCenter() {
        long dataCenter;
        //追加查询条件，且数据中心启用状态为true
        QFilter[] qfitlters = {new QFilter("isdefault", QCP.equals, "1").and("enable", QCP.equals, true)};
        DynamicObject defaultDataCenter = BusinessDataServiceHelper.loadSingle("ricc_destaccount", "number", qfitlters);
        if (Objects.isNull(defaultDataCenter)) {
            // 0 stands for "no default data center" in the returned id.
            dataCenter = 0;
        } else {
            dataCenter = (Long) defaultDataCenter.get("id");
        }
        return dataCenter;
    }

    /**
     * 查询当前用户手机号
     *
     * @return phone 当前用户手机号
     */
    public static String getCurrentUserPhone() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String phone = "";
        QFilter[] idFilter = {new QFilter("id", QCP.equals, currentUserId)};
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingle("bos_user", "phone", idFilter);
        if (Objects.isNull(currentUser)) {
            // A missing user row yields "" rather than null.
            phone = "";
        } else {
            phone = currentUser.getString("phone");
        }
        return phone;
    }

    /**
     * 查询当前用户在目标数据中心最新传输任务的手机号
     *
     * @return phone 最新传输任务手机号
     */
    public static String getTransferLatestUserPhone(long centerId) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        String phone = "";
        QFilter[] taskFilter = new QFilter[]{new QFilter("creator", QCP.equals, currentUserId), new QFilter("targetdatacenter", QCP.equals, centerId)};
        // Sorting by createtime descending with a limit of 1 picks the current user's newest task
        // for this data center.
        DynamicObject[] latestTasks = BusinessDataServiceHelper.load("ricc_transfertask", "targetdatacenteruser", taskFilter, "createtime desc", 1);
        if (Objects.isNull(latestTasks) || latestTasks.length <= 0) {
            // With no earlier task for this center, this falls back to the current user's own
            // phone.
            phone = getCurrentUserPhone();
        } else {
            phone = latestTasks[0].getString("targetdatacenteruser");
        }
        return phone;
    }

    /**
     * 根据配置编号查找一键打包筛选条件
     *
     * @param guideNumber 配置编号
     * @return oneKeyFilter 一键打包筛选条件
     */
    public static QFilter[] getExportAllFiltersByNumber(String guideNumber) {
        DynamicObject config = queryGuideByNumber(guideNumber, ONK_KEY_SELECT_FIELDS);
        return getExportAllFiltersByGuideDy(config);
    }

    /**
     * 根据配置Dy查找一键打包筛选条件
     *
     * @param config 配置Dy
     * @return oneKeyFilter 一键打包筛选条件
     */
    public static QFilter[] getExportAllFiltersByGuideDy(DynamicObject config) {
        if (config == null) {
            // A null guide gives null filters instead of throwing.
            return null;
        }
        QFilter[] oneKeyFitler = null;
        boolean canExportAll = config.getBoolean("canexportall");
        String entityNumber = config.getString("entitynumber");
        //如果支持一键打包，则根据配置中的筛选条件构建筛选条件
        if (canExportAll) {
            String filterStr = config.getString("exportfilters_tag");
            // If the guide allows export-all but has no stored condition, null is returned and no
            // filter is built.
            if (!StringUtils.isEmpty(filterStr)) {
                // The tag stores a CRCondition as JSON; FilterBuilder resolves its field
                // references against the metadata of entityNumber, so that entity must be known to
                // EntityMetadataCache.
                CRCondition crCondition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), crCondition.getFilterCondition());
                // buildFilter must run before getQFilter reads the result.
                fb.buildFilter();
                oneKeyFitler = fb.getQFilter().toArray();
            }
        } else {
            //如果不支持一键打包，则抛出异常
            throw new RiccBizException(String.format(ResManager.loadKDString("实体%s不支持一键打包", "CommonQuery_4", "sys-ricc-common"), entityNumber));
        }
        return oneKeyFitler;
    }

    /**
     * 将一键打包的所有单据追加到选中行集合
     *
     * @param selectRows  已选中行，为空时新建集合
     * @param guideNumber 配置编号
     * @return 追加后的选中行集合
     */
    public static ListSelectedRowCollection getAllSelectDatas(ListSelectedRowCollection selectRows, String guideNumber) {
        ListSelectedRowCollection rows;
        // When a collection is passed in, it is modified and returned as the same object; no check
        // is made for keys that are already selected, so a key may be added twice.
        if (selectRows == null) {
            rows = new ListSelectedRowCollection();
        } else {
            rows = selectRows;
        }
        List<Object> pks = getAllPks(guideNumber);
        pks.forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }

    /**
     * 获取一键打包所有单据ID
     *
     * @param guideNumber 配置编号
     * @return allPkList
     */
    public static List<Object> getAllPks(String guideNumber) {
        DynamicObject config = queryGuideByNumber(guideNumber, ONK_KEY_SELECT_FIELDS);
        // The guide's entity number is used both to resolve the filter metadata and to choose
        // which entity's primary keys are queried.
        String entityNumber = config.getString("entitynumber");
        QFilter[] oneKeyFilter = getExportAllFiltersByGuideDy(config);
        // The keys come from the entity named in the guide, filtered by the export-all conditions,
        // with an empty order string.
        return QueryServiceHelper.queryPrimaryKeys(entityNumber, oneKeyFilter, "", -1);
    }

}
