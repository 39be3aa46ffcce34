/*
 * Routes the packing and unpacking of sub-packets to an implementation class chosen from a
 * configuration record (the "guide"), then handles the shared work around that call. exportPacket
 * loads the guide, picks the class name with getPluginByImportType, builds the input parameters
 * and calls the class as a singleton. On success it uploads the exported file and builds an
 * unsaved entry row with createEntryRow. importPacket takes the guide from the caller's map, adds
 * form details for the excel class, and calls the chosen class the same way. saveSubDataPacket and
 * saveBatchSubDataPacket append such rows to a parent ricc_datapacket record. Export and import
 * report failures through SdpOutputParams.append rather than throwing, while the save methods and
 * plugin lookup throw RiccBizException.
 */
package kd.sys.ricc.common.datapacket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 子传输包打包/解包分发器
 */
public class SubDataPacketDispatch {

    /**
     * 找不到基础配置中心数据时的提示信息
     *
     * @return
     */
    public static String getNotFoundGuideData() {
        // Shared by exportPacket and importPacket as the message for a missing guide; the text is
        // loaded through ResManager so it follows the user's language.
        return ResManager.loadKDString("找不到对应的基础配置中心数据。",
                "SubDataPacketDispatch_20",
                "sys-ricc-common",
                new Object[0]);
    }

    private SubDataPacketDispatch() {
        // Throwing here blocks instantiation even through reflection, since every member is
        // static.
        throw new IllegalStateException("Utility class");
    }

    private static final Log logger = LogFactory.getLog(SubDataPacketDispatch.class);

    /**
     * 序列化的实现类 报文方式
     */
    private static final String SERIALIZED_PLUGIN = "kd.sys.ricc.common.datapacket.impl.CommonDataPacketImpl";
    /**
     * excel实现类 单据引入引出
     */
    private static final String STANDARD_PLUGIN = "kd.sys.ricc.common.datapacket.impl.ExcelDataPacketImpl";
    /**
     * 微服务实现类
     */
    private static final String MICROSERVICE_PLUGIN = "kd.sys.ricc.common.datapacket.impl.MicroServiceImpl";
    /**
     * 组织编码特殊处理
     */
    private static final String BOSORG_IMPL_PLUGIN = "kd.sys.ricc.common.datapacket.impl.BosOrgImpl";

    /**
     * 打包
     *
     * @param packetType
     * @param guideId
     * @param selectPacket
     * @param selectRows
     * @param pageId
     * @param custParam
     * @return
     */
    public static SdpOutputParams exportPacket(String packetType, Object guideId, ListSelectedRow selectPacket, ListSelectedRowCollection selectRows, String pageId, Map<String, Object> custParam, AddPacketProgress addPacketProgress) {
        // Every early exit returns this object with an appended message, so callers must check
        // isSuccess instead of catching exceptions.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        String exportPlugin;
        // 查询基础配置表
        DynamicObject guide = CommonQuery.queryGuideById(guideId, packetType);
        // A missing guide stops the export before any local directory is created, and the message
        // includes the requested guideId.
        if (guide == null) {
            sdpOutputParams.append(String.format(ResManager.loadKDString("%1$s，配置项id：%2$s", "SubDataPacketDispatch_21", "sys-ricc-common", new Object[0]),
                    getNotFoundGuideData(), guideId), "");
            return sdpOutputParams;
        }

        // 获取插件
        try {
            // getPluginByImportType throws RiccBizException when the guide's import settings are
            // incomplete; the exception is turned into an output message here.
            exportPlugin = getPluginByImportType(packetType, guide);
        } catch (Exception e) {
            logger.error(String.format("获取配置项打包实现时出现异常，guideId: %s", guideId), e);
            sdpOutputParams.append(e.getMessage(), e);
            return sdpOutputParams;
        }
        // 创建本地临时文件
        String localPath = CommonUtil.generateLocalPath();
        // The local working directory is created before the implementation runs. It is removed
        // below only when the implementation reports failure.
        File localFile = CommonUtil.checkAndCreateDir(localPath);

        // 配置项编码
        String guideNumber = guide.getString("number");
        String importTemplateId = guide.getString("importtemplateid");
        String formid = guide.getString("formid");
        String pageEnterParam = guide.getString("pageenterparam");

        // 组装输入参数
        SdpInputParams sdpInputParams = new SdpInputParams();
        sdpInputParams.setLocalPath(localPath);
        sdpInputParams.setSelectRows(selectRows);
        sdpInputParams.setAddPacketProgress(addPacketProgress);
        Map<String, Object> param = new HashMap<>(4);
        param.put("pageId", pageId);
        param.put("guidenumber", guideNumber);
        // entitynumber defaults to formid. For CONFIG packets, a non-empty entityid that differs
        // from formid replaces it in the block below.
        param.put("entitynumber", formid);
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            // 如果是基础配置中心发起的，判断基础配置中心获取配置实体表单，优先使用配置实体
            String entityId = guide.getString("entityid");
            if (!StringUtils.isEmpty(entityId) && !StringUtils.equals(formid, entityId)) {
                param.put("entitynumber", entityId);
            }
        }
        param.put("entityname", guide.getString("name"));
        param.put("importtemplateid", importTemplateId);
        param.put("pageenterparam", pageEnterParam);
        // Only the microservice class gets the guide's plugin JSON. getPluginByImportType has
        // already checked that this JSON holds appid and servicename.
        if (exportPlugin.equals(MICROSERVICE_PLUGIN)) {
            param.put("serviceconfig", guide.getString("plugin"));
        }
        param.put("custparam", custParam);
        sdpInputParams.setParam(param);

        // 调用实现方式
        try {
            // The class name is resolved to a cached singleton instance, so one implementation
            // object serves all calls. The output it returns replaces the empty one created above.
            SubDataPacket service = (SubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            sdpOutputParams = service.exportPacket(sdpInputParams);
        } catch (Exception e) {
            logger.error(e);
            sdpOutputParams.append(
                    String.format(ResManager.loadKDString("调用插件 %s 失败！", "SubDataPacketDispatch_22", "sys-ricc-common", new Object[0]), exportPlugin),
                    e);
        }
        // When the implementation fails, the local directory is deleted and nothing is uploaded.
        if (!sdpOutputParams.isSuccess()) {
            if (localFile.exists()) {
                AppUtils.deleteKd(localFile);
            }
            return sdpOutputParams;
        }
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, String.format(ResManager.loadKDString("实施配置项：%s数据处理完成，上传文件到文件服务器中...", "SubDataPacketDispatch_23", "sys-ricc-common", new Object[0]), guideNumber));
        // 后缀起始位置
        int lastIndexOf = sdpOutputParams.getExportFilePath().lastIndexOf('.');
        // 获取文件后缀名
        String suffix = sdpOutputParams.getExportFilePath().substring(lastIndexOf);
        String fileName = guideNumber + "_" + System.currentTimeMillis() + suffix;
        // 上传目录：保存路径加传输包编号
        String uploadPath = SysParaUtil.getSavePath() + selectPacket.getNumber();
        logger.info("实施配置项：" + guideNumber + "上传到文件服务器文件地址：" + sdpOutputParams.getExportFilePath());
        // The upload returns the created file records. Only the first record's id is used below as
        // the attachment id.
        List<DynamicObject> list = CommonUtil.uploadDataPacket(selectPacket.getPrimaryKeyValue(), localPath, sdpOutputParams.getExportFilePath(), uploadPath, fileName);
        // A null or empty result is treated as an upload failure and returned as a message.
        if (list == null || list.isEmpty()) {
            sdpOutputParams.append(ResManager.loadKDString("上传文件失败，请重试！%n", "SubDataPacketDispatch_24", "sys-ricc-common", new Object[0]), "");
            return sdpOutputParams;
        }
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, String.format(ResManager.loadKDString("实施配置项：%s数据处理完成，上传文件到文件服务器中...", "SubDataPacketDispatch_23", "sys-ricc-common", new Object[0]), guideNumber));
        long fileId = list.get(0).getLong("id");
        logger.info("实施配置项：" + guideNumber + "，上传到文件服务器文件id：" + fileId);
        // 行数据
        int relyLevel;
        // Base-data packets always get relyLevel -1. Other types take relylevel from the guide.
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            relyLevel = -1;
        } else {
            relyLevel = guide.getInt("relylevel");
        }

        // The row is only built here, not persisted. Callers save it through saveSubDataPacket or
        // saveBatchSubDataPacket.
        DynamicObject subDataPacket = createEntryRow(packetType, guideId, relyLevel, fileId, fileName, custParam, sdpOutputParams.getSelectedInfo());
        // 存入处理后的参数业务方可以使用
        sdpOutputParams.getParam().put("subDataPacket", subDataPacket);
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, String.format(ResManager.loadKDString("实施配置项：%s数据处理完成，上传文件到文件服务器中...", "SubDataPacketDispatch_23", "sys-ricc-common", new Object[0]), guideNumber));
        return sdpOutputParams;
    }

    /**
     * 解包
     *
     * @param packetType
     * @param param
     * @return
     */
    public static SdpOutputParams importPacket(String packetType, Map<String, Object> param) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A null map is rejected before any lookup, because the guide is read from it.
        if (param == null) {
            sdpOutputParams.append(ResManager.loadKDString("输入参数异常，请确认。", "SubDataPacketDispatch_25", "sys-ricc-common", new Object[0]));
            return sdpOutputParams;
        }
        // 获取配置项
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        if (guideInfo == null) {
            sdpOutputParams.append(getNotFoundGuideData(), "");
            return sdpOutputParams;
        }
        // 获取插件
        String exportPlugin;
        try {
            // Plugin selection is the same as for export, but here the failure is not logged, only
            // appended.
            exportPlugin = getPluginByImportType(packetType, guideInfo);
        } catch (Exception e) {
            sdpOutputParams.append(e.getMessage(), e);
            return sdpOutputParams;
        }
        SdpInputParams sdpInputParams = new SdpInputParams();
        // The caller's map is copied so that the keys added below do not change it.
        Map<String, Object> paramMap = new HashMap<>(param.size());
        paramMap.putAll(param);
        sdpInputParams.setParam(paramMap);
        // 调用实现方式
        try {
            // Only the excel implementation receives appId, billFormId, configItemNumber and
            // pageType. The other implementations get the caller's keys alone.
            if (exportPlugin.equals(STANDARD_PLUGIN)) {
                String formId = guideInfo.getString("formid");
                if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
                    // 如果是基础配置中心发起的，判断基础配置中心获取配置实体表单，优先使用配置实体
                    String entityId = guideInfo.getString("entityid");
                    logger.info(String.format("ricc_packetdispatch, formid:[%s], entityid:[%s]", formId,
                            entityId));
                    if (!StringUtils.isEmpty(entityId) && !StringUtils.equals(formId, entityId)) {
                        formId = entityId;
                    }
                }
                // 类型转换 取出appId 单据引入引出需用到
                String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();
                sdpInputParams.getParam().put("appId", appId);
                // formId
                sdpInputParams.getParam().put("billFormId", formId);
                // 配置项编码
                sdpInputParams.getParam().put("configItemNumber", guideInfo.getString("number"));
                // 页面类型
                String pageType = guideInfo.getString("pagetype");
                // A page type of "custom" is replaced by the guide's custompage value. Any other
                // value is passed through unchanged.
                if ("custom".equals(pageType)) {
                    pageType = guideInfo.getString("custompage");
                }
                sdpInputParams.getParam().put("pageType", pageType);
            }
            SubDataPacket service = (SubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            sdpOutputParams = service.importPacket(sdpInputParams);
        } catch (Exception e) {
            logger.error(e);
            // Any exception from the metadata lookup or the implementation becomes a message
            // naming the class that was called.
            sdpOutputParams.append(String.format(ResManager.loadKDString("调用插件 %s 进行数据处理发生异常。", "SubDataPacketDispatch_26", "sys-ricc-common", new Object[0]), exportPlugin), e);
        }

        return sdpOutputParams;
    }

    /**
     * 生成子传输包分录行数据
     *
     * @param packetType
     * @param guideId
     * @param relyLevel
     * @param fileId
     * @param fileName
     * @param custParam
     * @return
     */
    public static DynamicObject createEntryRow(String packetType, Object guideId, int relyLevel, long fileId, String fileName, Map<String, Object> custParam, String selectedInfo) {
        // The primary key is drawn from the id sequence of t_ricc_subdatapacket before the object
        // exists.
        long id = DB.genLongId("t_ricc_subdatapacket");
        // The object is created with the subdatapacket entry type of ricc_datapacket, so it can be
        // added to that collection in saveBatchSubDataPacket.
        DynamicObject subDataPacket = ORM.create().newDynamicObject("ricc_datapacket.subdatapacket");
        long lastModified = System.currentTimeMillis();
        subDataPacket.set("id", id);
        subDataPacket.set("bizobject", guideId);
        // Only CONFIG and BASEDATA set subpackettype. Any other packet type leaves the field at
        // its default.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_configitems");
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_basedata_item");
        }
        // Creation and update times start equal, from a single clock reading.
        subDataPacket.set("entrycreatetime", lastModified);
        subDataPacket.set("entryupdatetime", lastModified);
        // Sync state and status both start at 0 for a new row.
        subDataPacket.set("entrysyncstate", 0);
        subDataPacket.set("entrystatus", 0);
        subDataPacket.set("relylevel", relyLevel);
        subDataPacket.set("filename", fileName);
        // With blanks removed, a 30-character value is shown as its first 25 characters plus
        // "...", 28 in total. A value of 25 characters or fewer is shown whole. The _tag field
        // keeps the untrimmed original.
        String selectedInfoNoBlank = StringUtils.replaceBlank(selectedInfo);
        // 去掉空白后截取前25个字符用于显示，完整内容存入_tag字段
        subDataPacket.set("packetdata", selectedInfoNoBlank.length() > 25 ? (selectedInfoNoBlank.substring(0, 25) + "...") : selectedInfoNoBlank);
        subDataPacket.set("packetdata_tag", selectedInfo);
        // custParam is serialized with fastjson and shortened for display the same way as
        // selectedInfo, with the full JSON kept in custparam_tag.
        String custParamStr = JSON.toJSONString(custParam);
        String custParamStrNoBlank = StringUtils.replaceBlank(custParamStr);
        subDataPacket.set("custparam", custParamStrNoBlank.length() > 25 ? (custParamStrNoBlank.substring(0, 25) + "...") : custParamStrNoBlank);
        subDataPacket.set("custparam_tag", custParamStr);
        // 获取文件分录,并赋值
        MulBasedataDynamicObjectCollection fileList = CommonUtil.createAttachmentField(subDataPacket.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(), fileId);
        logger.info("文件list" + fileList);
        subDataPacket.set("subdatapacketfile", fileList);
        return subDataPacket;
    }

    /**
     * 保存子传输包
     *
     * @param subDataPacket
     */
    public static void saveSubDataPacket(Object selectedPacketId, DynamicObject subDataPacket) {
        // A blank parent id is rejected before loading. The single row is then wrapped in a list
        // and saved through the batch method.
        if (StringUtils.isBlank(selectedPacketId)) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空!", "SubDataPacketDispatch_27", "sys-ricc-common", new Object[]{}));
        }
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(subDataPacket);
        saveBatchSubDataPacket(selectedPacketId, list);
    }

    /**
     * 批量保存子传输包
     *
     * @param subDataPackets
     */
    public synchronized static void saveBatchSubDataPacket(Object selectedPacketId, List<DynamicObject> subDataPackets) {
        // The method is synchronized on the class, so the read-increment-save of subpacketcount
        // and seq is serialized within one JVM. An empty list throws.
        if (subDataPackets.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空!", "SubDataPacketDispatch_27", "sys-ricc-common", new Object[]{}));
        }
        // The whole parent packet is loaded so the new rows can be appended to its existing entry
        // collection.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedPacketId, "ricc_datapacket");
        int subpacketcount = dynamicObject.getInt("subpacketcount");
        int addSize = subDataPackets.size();
        // The stored count rises by the number of rows added; it is not recounted from the
        // collection.
        dynamicObject.set("subpacketcount", subpacketcount + addSize);
        DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
        // Sequence numbers continue after the existing rows: with 3 rows present, two new rows get
        // seq 4 and 5.
        int seq = dCollection.size();
        for (int i = 0; i < addSize; i++) {
            DynamicObject subDataPacket = subDataPackets.get(i);
            subDataPacket.set("seq", seq + (i + 1));
            dCollection.add(subDataPacket);
        }
        dynamicObject.set("subdatapacket", dCollection);
        // The parent is saved through the standard save operation. A failed result throws, with
        // both the error info and the validation info in the message.
        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[]{dynamicObject}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            throw new RiccBizException(String.format(ResManager.loadKDString("添加子传输包失败。%1$s%2$s",
                    "SubDataPacketDispatch_28", "sys-ricc-common", new Object[0]), operationResult.getAllErrorInfo().toString(), operationResult.getAllErrorOrValidateInfo().toString()));
        }
    }

    /**
     * 根据导入方式获取所需要调用的package key
     *
     * @param guide
     */
    public static String getPluginByImportType(String packetType, DynamicObject guide) {
        // Base-data packets always use the excel class, whatever the guide says.
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return STANDARD_PLUGIN;
        }
        String importType = guide.getString("importtype");
        String guideName = guide.getString("name");
        String customConfig = guide.getString("plugin");
        String plugin = "";
        // importtype must not be null, because switching on a null String throws
        // NullPointerException.
        switch (importType) {
            case "excel":
                plugin = STANDARD_PLUGIN;
                break;
            case "json":
                plugin = SERIALIZED_PLUGIN;
                break;
            case "microService":
                plugin = MICROSERVICE_PLUGIN;
                // For microservice, the plugin field must be JSON naming appid and servicename; if
                // either is empty, an exception is thrown.
                String serviceConfig = guide.getString("plugin");
                JSONObject obj = JSON.parseObject(serviceConfig);
                String appNumber = obj.getString("appid");
                String serviceName = obj.getString("servicename");
                if (StringUtils.isEmpty(appNumber) || StringUtils.isEmpty(serviceName)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】设置的是微服务引入引出，请确认对应的基础配置中心项是否填写微服务所在应用及微服务服务名。",
                            "SubDataPacketDispatch_30", "sys-ricc-common", new Object[0]), guideName));
                }
                break;
            case "custom":
                if (StringUtils.isEmpty(customConfig)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】设置的是自定义引入引出需要填写插件，请修改对应的基础配置中心项，填写二开插件。",
                            "SubDataPacketDispatch_29", "sys-ricc-common", new Object[0]), guideName));
                }
                // For custom, the plugin field itself is the class name that is later instantiated
                // as the implementation.
                plugin = customConfig;
                break;
            // Unrecognized import types leave plugin empty, which the check below turns into an
            // exception.
            default:
                break;
        }
        if (StringUtils.isEmpty(plugin)) {
            throw new RiccBizException(String.format(ResManager.loadKDString("基础配置中心项【%s】中未设置引入引出方式，请维护后再操作。",
                    "SubDataPacketDispatch_31", "sys-ricc-common", new Object[0]), guideName));
        }
        return plugin;
    }

}
