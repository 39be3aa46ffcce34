/*
 * Reads the implementation settings stored in the ricc_initconfig and ricc_schemeconfig records
 * and answers control questions from them. The control row for the current environment is the
 * enventry row whose envtypeinfo equals the record's envrole. That row is turned into a map and
 * stored in the distributed cache under a tenant- and account-scoped key. Every can* and status
 * getter reads through getConfigControlMap, so while that key is present they see the cached map
 * rather than the current rows; cleanControlConfigCache removes the key. setControlEntry rebuilds
 * entry rows from a bundled JSON preset, and iscLinkDelete detaches and deletes the preset
 * database link in one transaction.
 */
package kd.sys.ricc.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.exception.RiccBizException;

/**
 * SysParaUtil
 * 系统参数处理工具类
 */
public class SysParaUtil {
    private static final Log log = LogFactory.getLog(SysParaUtil.class);
    /**
     * Field of ricc_initconfig holding the package storage path, read by getSavePath.
     */
    private static final String SAVE_PATH_STR = "storagepath";
    private static final String ENVROLE = "envrole";
    /**
     * Returned by getSavePath when no ricc_initconfig record exists; it already ends with a slash,
     * like every path that method returns.
     */
    private static final String DEFAULTPATH = "platform/impConfig/";
    /**
     * 方案配置表主键 id值
     */
    public static final long SCHEME_CONFIG_PK = 1384008697021203456L;
    /**
     * 数据中心连接-数据库连接名称编码
     */
    public static final String PREINS_ISC_LINK_NUMBER = "ricc_ierp_link";
    /**
     * 数据中心连接-数据库连接Id主键
     */
    public static final long PREINS_ISC_LINK_ID = 1437037436273191936L;
    /**
     * 环境类型字段
     */
    public static final String ENVTYPEINFO = "envtypeinfo";

    /**
     * Label is loaded through ResManager, so it follows the current language rather than being
     * fixed text.
     */
    public static String getPreIscSelfLinkName() {
        return ResManager.loadKDString("当前数据中心连接", "SysParaUtil_0", "sys-ricc-common");
    }


    /**
     * 数据中心连接-数据库连接的主键
     */
    public static final long PREINS_ISC_SELFLINK_ID = 1533952130870752256L;
    /**
     * 控制策略信息
     */
    public static final String ENV_ENTRY = "enventry";
    /**
     * 控制策略key
     */
    public static final String CONTROLLED_CONFIG_KEY = "riccControlledConfigKey";
    /**
     * 预置管控模式文件
     */
    public static final String PRE_CONTROL_TEXT_PATH = "/kd/sys/ricc/initconfig/preset_control_mode.json";
    /**
     * 系统配置实体主键id
     */
    public static final long INIT_CONFIG_PK_ID = 1367275628033736704L;

    /**
     * Loads the first ricc_initconfig record with no filter, through the cache, selecting only the
     * storage path field.
     */
    public static String getSavePath() {
        final DynamicObject loadSingleFromCache = BusinessDataServiceHelper.loadSingleFromCache("ricc_initconfig", SAVE_PATH_STR, (QFilter[]) null);
        if (!Objects.isNull(loadSingleFromCache)) {
            String savePath = loadSingleFromCache.getString(SAVE_PATH_STR);
            // Guarantees a trailing slash so callers can append file names directly, e.g.
            // "data/pkg" becomes "data/pkg/" while "data/pkg/" is left as is.
            if (!savePath.endsWith("/")) {
                savePath = savePath + "/";
            }
            return savePath;
        }
        return DEFAULTPATH;
    }

    /**
     * Queries without a filter and takes the first ricc_initconfig record, bypassing the cache;
     * returns null when no record exists.
     */
    public static String getenvRole() {
        final DynamicObject initConfig = QueryServiceHelper.queryOne("ricc_initconfig", ENVROLE, null);
        if (!Objects.isNull(initConfig)) {
            return initConfig.getString(ENVROLE);
        }
        return null;
    }

    /**
     * 获取系统配置
     *
     * @return
     */
    public static DynamicObject getInitConfig() {
        // 系统配置实体主键id
        Long id = Long.valueOf(INIT_CONFIG_PK_ID);
        // 从缓存中获取实体对象
        return BusinessDataServiceHelper.loadSingleFromCache(id, "ricc_initconfig");
    }

    /**
     * 判断isc配置初始化状态
     *
     * @return
     */
    public static boolean isIscConfigOk() {
        // 通过主键条件查询
        DynamicObject schemeconfig = QueryServiceHelper.queryOne("ricc_schemeconfig", "init_status", new QFilter("id", QCP.equals, SCHEME_CONFIG_PK).toArray());
        // A missing scheme record counts as not initialised rather than an error.
        if (schemeconfig == null) {
            return false;
        }
        final int init_status = schemeconfig.getInt("init_status");
        // 状态为3时配置可用
        return init_status == 3;
    }

    /**
     * 获取方案配置
     * @return
     */
    public static DynamicObject getSchemeConfig(){
        // 从缓存中获取实体对象
        return BusinessDataServiceHelper.loadSingleFromCache(SCHEME_CONFIG_PK, "ricc_schemeconfig");
    }

    /**
     * 删除iscLink，并将数据中心连接换成default值
     *
     * @return
     */
    public static boolean iscLinkDelete() {
        // Stays true unless the block below throws, so callers get false only after a rollback.
        boolean result = true;
        try (TXHandle txHandle = TX.required()) {
            try {
                // 先将数据中心的连接指向清空，再删除数据库连接
                final DynamicObject isc_data_source = BusinessDataServiceHelper.loadSingleFromCache("isc_data_source", new QFilter("dblink.id", QCP.equals, PREINS_ISC_LINK_ID).toArray());
                if (isc_data_source != null) {
                    // Zero clears the data source's reference before the link row is deleted, and
                    // both steps commit or roll back together.
                    isc_data_source.set("dblink", 0L);
                    SaveServiceHelper.save(new DynamicObject[]{isc_data_source});
                }
                // Matches either the preset id or the preset number, so a link carrying the preset
                // number under another id is removed as well.
                DeleteServiceHelper.delete("isc_database_link", new QFilter("id", QCP.equals, PREINS_ISC_LINK_ID).or("number", QCP.equals, PREINS_ISC_LINK_NUMBER).toArray());
            } catch (Exception ex) {
                log.error("SysParaUtil.iscLinkDelete.error:" + CommonUtil.getExceptionDetailInfo(ex));
                // Rolls back the dblink reset together with any partial delete, so the data source
                // is never left detached from a surviving link.
                txHandle.markRollback();
                result = false;
            }
        }
        return result;
    }

    /**
     * 得到预置管控策略分录数据
     * @param controlMode
     * @return
     */
    public static JSONArray getControlEntryPreData(String controlMode) {
        JSONArray controlJsonArr = new JSONArray();
        // Lines are joined without separators, which JSON parsing tolerates because line breaks
        // are only whitespace there.
        StringBuilder preStrategyStr = new StringBuilder();
        try (InputStream in = SysParaUtil.class.getResourceAsStream(PRE_CONTROL_TEXT_PATH);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));){
            String tempStr;
            while ((tempStr = reader.readLine()) != null) {
                preStrategyStr.append(tempStr);
            }
        } catch (IOException e) {
            log.error("读取预置管控模式失败，请联系管理员。", e);
            // On a read failure an empty array is returned instead of throwing; setControlEntry
            // turns that into a business error.
            return controlJsonArr;
        }
        JSONObject preStrategyObj = JSON.parseObject(preStrategyStr.toString());
        // Only the weak-control mode selects weak_control; any other value, including null, falls
        // through to strong_control.
        if(ControlMode.WEAK_CONTROL.getMode().equals(controlMode)){
            controlJsonArr = preStrategyObj.getJSONArray("weak_control");
        }else {
            controlJsonArr = preStrategyObj.getJSONArray("strong_control");
        }
        return controlJsonArr;
    }

    /**
     * 通过管控模式设置初始管控策略分录数据
     *
     * @param controlMode 管控模式
     * @param controlEnv  分录信息
     */
    public static void setControlEntry(ControlMode controlMode, DynamicObjectCollection controlEnv) {
        // 清空原数据
        controlEnv.clear();
        // Existing rows are cleared before this check, so a failed read still leaves the
        // collection empty.
        JSONArray controlEntryPreData = SysParaUtil.getControlEntryPreData(controlMode.getMode());
        if (controlEntryPreData == null || controlEntryPreData.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("读取预置管控模式分录数据失败，请联系管理员。", "SysParaUtil_2", "sys-ricc-common"));
        }
        for (int i = 0; i < controlEntryPreData.size(); i++) {
            JSONObject controlItem = controlEntryPreData.getJSONObject(i);
            Integer seq = controlItem.getInteger("seq");
            Set<Map.Entry<String, Object>> controlItemEntries = controlItem.entrySet();
            // addNew grows the collection by one row so that position seq-1 exists when the row is
            // replaced below. The preset must list items so that each seq is at most its 1-based
            // position, e.g. seq 1, 2, 3 in order: after two items the collection has two rows and
            // set(1) replaces the second.
            controlEnv.addNew();
            DynamicObject oneEnvInfo = ORM.create().newDynamicObject("ricc_initconfig.enventry");
            for (Map.Entry<String, Object> controlItemEntrie : controlItemEntries) {
                // seq only decides the row position and is not copied as a field; every other key
                // is copied as a property of the same name.
                if(!"seq".equals(controlItemEntrie.getKey())){
                    oneEnvInfo.set(controlItemEntrie.getKey(), controlItemEntrie.getValue());
                }
            }
            controlEnv.set(seq-1, oneEnvInfo);
        }
    }

    /**
     * 获取管控策略表
     *
     * @param
     * @return key：配置项值  value: 管控值
     */
    public static Map<String, Object> getConfigControlMap() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // Key is scoped to tenant and account, so each account caches its own map.
        String cacheData = cache.get(getControlledConfigKey());
        if (!StringUtils.isEmpty(cacheData)) {
            log.info("SysParaUtil.getConfigControlMap匹配到缓存的数据。" + cacheData);
            // Cache hit: the JSON text is turned back into a map without touching the database.
            return SerializationUtils.fromJsonString(cacheData, Map.class);
        }
        // Cache miss: throws when no configuration or no matching row exists, so nothing is cached
        // in that case.
        DynamicObject envEntryInfo = getConfigControlDy();
        Map<String, Object> controlledMap = controlledDyToMap(envEntryInfo);
        String envEntryDataToString = SerializationUtils.toJsonString(controlledMap);
        cache.put(getControlledConfigKey(), envEntryDataToString);
        return controlledMap;
    }

    /**
     * 得到管控配置项 DynamicObject
     * @return
     */
    public static DynamicObject getConfigControlDy(){
        // 获取配置中心配置信息
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common"));
        }
        String envRole = initConfig.getString(ENVROLE);
        // 获取管控信息
        DynamicObjectCollection envEntryData = initConfig.getDynamicObjectCollection(ENV_ENTRY);
        // The first row whose envtypeinfo equals the configured envrole wins; later rows with the
        // same type are ignored.
        for (DynamicObject envEntryInfo : envEntryData) {
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            if (envTypeInfo.equals(envRole)) {
                return envEntryInfo;
            }
        }
        // Reached when no row matches the role; uses the same message as a missing configuration.
        throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common"));
    }


    /**
     * 获取到的管控信息转成map
     * @param envEntryInfo
     * @return key：配置项值  value: 管控值
     */
    private static Map<String, Object> controlledDyToMap(DynamicObject envEntryInfo){
        // Holds seven boolean flags, two string settings and the environment type, ten entries in
        // all, matching the initial capacity.
        Map<String, Object> controlledMap = new HashMap<>(10);
        controlledMap.put(ConfigControlItems.CAN_CREATE_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_CREATE_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_ADD_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_ADD_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_DOWNLOAD_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_DOWNLOAD_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_UPLOAD_PACKET.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_UPLOAD_PACKET.getValue()));
        controlledMap.put(ConfigControlItems.CAN_REMOTE_SYNC.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_REMOTE_SYNC.getValue()));
        controlledMap.put(ConfigControlItems.CAN_ONEKEY_PACK.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_ONEKEY_PACK.getValue()));
        controlledMap.put(ConfigControlItems.CAN_META_PACK.getValue(), envEntryInfo.getBoolean(ConfigControlItems.CAN_META_PACK.getValue()));
        controlledMap.put(ConfigControlItems.UPLOAD_PACKET_STATUS.getValue(), envEntryInfo.getString(ConfigControlItems.UPLOAD_PACKET_STATUS.getValue()));
        controlledMap.put(ConfigControlItems.CHANGE_PERM_TYPE.getValue(), envEntryInfo.getString(ConfigControlItems.CHANGE_PERM_TYPE.getValue()));
        controlledMap.put(ENVTYPEINFO, envEntryInfo.getString(ENVTYPEINFO));
        return controlledMap;
    }

    /**
     * 得到管控配置信息项的值
     * @param configControlItems
     * @return
     */
    public static Object getConfigControlItem(ConfigControlItems configControlItems){
        Map<String, Object> configControlMap = getConfigControlMap();
        // Items outside the ten stored keys return null from the map lookup.
        if(configControlMap != null){
           return configControlMap.get(configControlItems.getValue());
        }
        log.info("SysParaUtil.getConfigControlItem获取的数据为为空");
        return null;
    }

    /**
     * 是否可以添加离线迁移包
     *
     * @return
     */
    public static boolean canAddPacket() {
        // Each can* method converts the cached flag with ObjectConverter.toBoolean, so the answer
        // can lag behind the record until the cache is cleared.
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_ADD_PACKET));
    }

    /**
     * 是否可以创建离线迁移包
     *
     * @return
     */
    public static boolean canCreatePacket() {
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_CREATE_PACKET));
    }

    /**
     * 是否可以上传离线迁移包
     * @return
     */
    public static boolean canUploadPacket(){
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_UPLOAD_PACKET));
    }

    /**
     * 是否可以下载离线迁移包
     * @return
     */
    public static boolean canDownLoadPacket(){
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_DOWNLOAD_PACKET));
    }

    /**
     * 是否可以一键打包
     * @return
     */
    public static boolean canOneKeyPacket(){
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_ONEKEY_PACK));
    }

    /**
     * 是否可以开关元数据迁移
     * @return
     */
    public static boolean canMetaPacket(){
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_META_PACK));
    }

    /**
     * 是否可以远程同步数据
     * @return
     */
    public static boolean canRemoteSync(){
        return ObjectConverter.toBoolean(getConfigControlItem(ConfigControlItems.CAN_REMOTE_SYNC));
    }

    /**
     * 获取上传迁移包状态
     *
     * @return
     */
    public static String getUploadPacketStatus() {
        return  ObjectConverter.toString(getConfigControlItem(ConfigControlItems.UPLOAD_PACKET_STATUS));
    }
    /**
     * 数据状态是否可以进行上传迁移包操作
     *
     * @return
     */
    public static boolean canUploadPacketStatus(String status) {
        final String uploadPacketStatus = getUploadPacketStatus();
        // Only an "audit" setting restricts uploads, and then only status "C" passes. With
        // "audit", status "A" gives false; with any other setting, including null, every status
        // gives true.
        if ("audit".equals(uploadPacketStatus)) {
            if(!"C".equals(status)){
                return false;
            }
        }
        return true;
    }
    /**
     * 数据状态是否可以进行远程同步操作
     *
     * @return
     */
    public static boolean canSyncPacketStatus(String status) {
        // Remote sync follows exactly the same status rule as upload.
        return canUploadPacketStatus(status);
    }



    /**
     * 获取变更权限类型
     */
    public static String getChangePermType() {
        final String changePermType = ObjectConverter.toString(getConfigControlItem(ConfigControlItems.CHANGE_PERM_TYPE));
        // A missing or empty setting falls back to the no-data permission type.
        if(StringUtils.isEmpty(changePermType)){
            return BaseDataRightEnum.NO_DATA.getVal();
        }
        return changePermType;
    }


    /**
     * 是否开启导入模板主键id对应单据
     * @return
     *
     */
    public static boolean isOpenImportTemplateId() {
        final Object importtrmplatehasid = SystemParamServiceHelper.loadPublicParameterFromCache("importtrmplatehasid");
        if (importtrmplatehasid != null) {
            // Absent parameter means off; a present value is cast directly to Boolean.
            return (Boolean) importtrmplatehasid;
        }
        return false;
    }

    /**
     * 保存公共参数
     *
     * @param key
     * @param value
     */
    public static void savePublicParameter(String key, Object value) {
        // A one-entry map, so only the given key is passed to saveAppParameter.
        Map<String, Object> newParam = new HashMap<>(1);
        newParam.put(key, value);
        SystemParamServiceHelper.saveAppParameter("0", 0L, 0L, null, newParam);
    }

    private static String getControlledConfigKey() {
        // Produces "tenantId_accountId_riccControlledConfigKey", e.g. tenant "t1" and account
        // "100" give "t1_100_riccControlledConfigKey". getConfigControlMap and
        // cleanControlConfigCache both build the key here, so they always address the same entry.
        return RequestContext.get().getTenantId() +
                "_" +
                RequestContext.get().getAccountId() +
                "_" +
                CONTROLLED_CONFIG_KEY;
    }

    /**
     * 清除管控配置缓存
     */
    public static void cleanControlConfigCache(){
        // 获取分布式缓存对象
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // After removal the next getConfigControlMap call rebuilds the map from the stored record.
        cache.remove(getControlledConfigKey());
    }

    /**
     * 判断配置参数在当前环境类型下是否有对应权限
     * @param envType  环境类型
     * @param permItem  权限配置参数
     * @return
     */
    public static boolean hasPermInEnvType(String envType, String permItem){
        // 获取配置中心配置信息
        DynamicObject initConfig = getInitConfig();
        if (initConfig == null) {
            throw new RiccBizException(ResManager.loadKDString("系统还没进行参数配置，请先到实施配置中心【基础设置】->【参数设置】进行参数配置。", "SysParaUtil_1", "sys-ricc-common"));
        }
        // 获取管控信息
        DynamicObjectCollection envEntryData = initConfig.getDynamicObjectCollection(ENV_ENTRY);
        // Reads rows directly instead of using the cached map, so it reflects the current record
        // and can check any environment type, not just the configured role.
        for (DynamicObject envEntryInfo : envEntryData) {
            String envTypeInfo = envEntryInfo.getString(ENVTYPEINFO);
            if (envTypeInfo.equals(envType)) {
                // A matching row whose permItem is missing or not boolean is skipped and the
                // search continues. Unlike getConfigControlDy, finding no match returns false
                // instead of throwing.
                if(envEntryInfo.containsProperty(permItem)){
                    IDataEntityProperty prop = envEntryInfo.getDataEntityType().getProperties().get(permItem);
                    if(prop instanceof BooleanProp){
                        return envEntryInfo.getBoolean(permItem);
                    }
                }
            }
        }
        return false;
    }
}
