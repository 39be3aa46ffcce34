/*
 * Imports the sub-packets of the transfer packets a user selected, then records a sync state and a
 * log for each packet. realExecute reads the selected keys and loads the packets with their
 * sub-packet rows. It then builds one guide map: base-data items ordered by orderfield, followed
 * by config items ordered by relylevel. Each packet goes to processPacket, which checks it and
 * hands its rows to processSubPacket; that method imports every row through SubDataPacketDispatch
 * in guide order. The counters and progress object are instance state shared by these methods, and
 * all state changes are saved together once every packet has been handled.
 */
package kd.sys.ricc.common.schedule.sync;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.datapacket.SubDataPacketDispatch;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecordBuilder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.schedule.AbstractSerailTask;
import kd.sys.ricc.common.schedule.transfer.TransferPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @Description：此类为实现本地环境同步最新业务数据所需的后台任务类
 */
public class SyncDataPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(SyncDataPacketTask.class);

    private static final String CUSTPARAM_SELECTROWS = "selectRows";//进度页面传入的勾选行参数
    /**
     * Sub-entry fields are listed with the header fields so that each loaded packet already
     * carries its sub-packet rows, their files and their custom parameters.
     */
    private static final String SELECT_FILEDS = "syncstate,packettype,number,name,synmode,status,subdatapacket.subpackettype, "
            + "subdatapacket.bizobject,subdatapacket.relylevel,subdatapacket.filename,subdatapacket.subdatapacketfile,subdatapacket.entrysyncstate,"
            + "subdatapacket.entryupdatetime,subdatapacket.seq,subdatapacket.entrystatus,subdatapacket.custparam,subdatapacket.custparam_tag,createtime";

    private static final String RELY_LEVEL = "relylevel";
    /**
     * Created lazily from taskId by getSyncProgress, so taskId must be set before the first call;
     * realExecute ensures this by calling genTaskId first.
     */
    private TransferPacketProgress syncProgress;
    private List<DynamicObject> logs;
    /**
     * Shared by every packet in a run: processPacket calls preWriteLog first and then exactly one
     * afterWriteLog on each of its return paths.
     */
    private ConfigLog configLog = new ConfigLogImpl();

    /**
     * Sum of sub-packet rows over all loaded packets; it is the denominator passed with every
     * progress feedback.
     */
    private int subTotal = 0;

    /**
     * Number of packets actually loaded, not the number of rows the user ticked.
     */
    private int selectedPacket = 0;

    private int totalSuccessCount = 0;//总的同步成功的数量

    private int totalSubSuccessCount = 0;//整个过程中同步成功的子包的数量

    @Override
    public void realExecute(RequestContext context, Map<String, Object> param) {

        // The id must exist before getSyncProgress or any log is built, because both capture
        // taskId; it is also put into param.
        genTaskId();
        param.put("taskId", taskId);
        String selectRowsStr = (String) param.get(CUSTPARAM_SELECTROWS);
        // An empty selection fails the progress at once, and nothing is queried or saved.
        if (StringUtils.isEmpty(selectRowsStr)) {
            getSyncProgress().fail(ResManager.loadKDString("请选择需要同步传输包!", "SyncDataPacketTask_34",
                    "sys-ricc-common", new Object[0]));
            return;
        }
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        DynamicObject[] selectDataPacket = querySyncData(listSelectedRows.getPrimaryKeyValues());
        if (selectDataPacket != null && selectDataPacket.length > 0) {

            subTotal = getTotalSubPacket(selectDataPacket);
            selectedPacket = selectDataPacket.length;

            LinkedHashMap<String, DynamicObject> guideMap = getGuides(selectDataPacket);

            getSyncProgress().feedbackTitle(String
                    .format(ResManager.loadKDString("共勾选 %1$s 个传输包，包含 %2$s 个子传输包。%n", "SyncDataPacketTask_36",
                            "sys-ricc-common", new Object[0]), selectedPacket, subTotal));
            // Both counters are instance fields, so they are reset here to make this run's
            // progress start from zero.
            totalSuccessCount = 0;
            totalSubSuccessCount = 0;

            for (int i = 0; i < selectDataPacket.length; i++) {
                getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
                DynamicObject dynamicObject = selectDataPacket[i];
                // A missing entry is logged with an empty number and name and its 1-based position
                // in the array, then skipped without touching any counter.
                if (dynamicObject == null) {
                    buildLog("", "", 0, 0, new LogRecordBuilder()
                            .append(String.format(ResManager.loadKDString("勾选的第%s行，传输包不存在。%n", "SyncDataPacketTask_37",
                                    "sys-ricc-common", new Object[0]), (i + 1))));

                    getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
                    continue;
                }
                // String.valueOf turns an absent pageId into the text "null" rather than a null
                // reference.
                processPacket(dynamicObject, guideMap, String.valueOf(param.get("pageId")));
                getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
            }

            // processPacket and processSubPacket change syncstate and row states only in memory,
            // and this single save persists them for all packets. If the save fails, only a log
            // records it, and the progress is still completed.
            OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", selectDataPacket, OperateOption.create());
            if (!operationResult.isSuccess()) {
                StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("勾选的传输包保存失败，数据可能已经同步成功，但是传输包状态修改失败，具体原因：",
                        "SyncDataPacketTask_38", "sys-ricc-common", new Object[0]));
                operationResult.getAllErrorOrValidateInfo().forEach(x -> stringBuilder.append(x.getMessage()));
                buildLog("", "", 0, 0, new LogRecordBuilder().append(stringBuilder.toString()));
            }
            getSyncProgress().complete();
        } else {
            // 同步数据已经不存在。
            getSyncProgress()
                    .fail(ResManager.loadKDString("勾选数据不存在！请确认!", "SyncDataPacketTask_35", "sys-ricc-common", new Object[0]));
        }
    }

    private void genTaskId() {
        if (taskId == null) {
            //需要在此生成此任务的唯一编号
            setTaskId(String.valueOf(DB.genGlobalLongId()));
        }
    }

    /**
     * 处理传输包
     */
    public void processPacket(DynamicObject dynamicObject, Map<String, DynamicObject> guideMap, String pageId) {
        // Collects every message for this packet; processSubPacket appends its row messages to it,
        // and the title is inserted at the front afterwards.
        LogRecordBuilder errorMsg = new LogRecordBuilder();

        String packetName = dynamicObject.getString("name");
        String packetNumber = dynamicObject.getString("number");
        configLog.preWriteLog(packetNumber, packetName, 0, taskId);

        String syncMod = dynamicObject.getString("synmode");

        DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
        if (dCollection.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("传输包【%1$s | %2$s】导入失败，原因如下：%n 不存在子传输包。",
                    "SyncDataPacketTask_39", "sys-ricc-common", new Object[0]), packetNumber, packetName));

            // A packet with no rows is logged as 0 total and 0 succeeded, and its syncstate is
            // left unchanged.
            configLog.afterWriteLog(0, 0, errorMsg);
            return;
        }

        String status = dynamicObject.getString("status");
        // When SysParaUtil rejects the status, all rows count as failed (size, 0) and no import is
        // attempted.
        if (!SysParaUtil.canUploadPacketStatus(status)) {
            errorMsg.append(String.format(ResManager.loadKDString("【%1$s | %2$s】导入失败，原因如下：%n 当前环境不允许同步非审核状态传输包。",
                    "SyncDataPacketTask_40", "sys-ricc-common", new Object[0]), packetNumber, packetName));
            configLog.afterWriteLog(dCollection.size(), 0, errorMsg);
            return;
        }

        int successCount = processSubPacket(dCollection, syncMod, errorMsg, guideMap, pageId);

        errorMsg.setEndTime(System.currentTimeMillis());

        // The row count is at least one here, so these three checks are exclusive. For example,
        // with 5 rows: 5 successes give "1" and raise the packet counter, 3 give "3", and 0 give
        // "2".
        if (successCount == dCollection.size()) {//全部子包同步成功
            totalSuccessCount++;
            dynamicObject.set("syncstate", "1");
        }
        if (successCount > 0 && successCount < dCollection.size()) {//部分成功
            dynamicObject.set("syncstate", "3");
        }
        if (successCount == 0) {//全部失败
            dynamicObject.set("syncstate", "2");
        }
        // The title says "all" only when nothing succeeded and "partial" otherwise, and is added
        // only if some row left a message.
        if (errorMsg.length() > 0) {
            final String title = String.format(ResManager.loadKDString("传输包【%1$s | %2$s】导入%3$s失败，原因如下：%n",
                    "SyncDataPacketTask_41", "sys-ricc-common", new Object[0]), packetNumber, packetName,
                    successCount == 0
                            ? ResManager.loadKDString("全部", "SyncDataPacketTask_42", "sys-ricc-common", new Object[0])
                            : ResManager.loadKDString("部分", "SyncDataPacketTask_43", "sys-ricc-common", new Object[0]));
            errorMsg.insert(0, title);
        }
        getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
        configLog.afterWriteLog(dCollection.size(), successCount, errorMsg);

    }

    /**
     * 处理子传输包
     */
    public int processSubPacket(DynamicObjectCollection dCollection, String syncMod, LogRecordBuilder errorMsg,
                                Map<String, DynamicObject> guideMap, String pageId) {
        int successCount = 0;//当前传输包中同步成功的子包的数量
        // The rows are reordered in place to follow the guide map. Because they are saved later,
        // the stored row order also changes.
        sort(guideMap, dCollection);
        final int subSize = dCollection.size();
        // Messages are keyed by seq because the sort above changes the loop order; they are
        // written out in seq order afterwards.
        final Map<Integer, LogRecordBuilder> orderLogs = new HashMap<>(subSize);
        for (DynamicObject row : dCollection) {
            int seq = row.getInt("seq");
            DynamicObject type = (DynamicObject) row.get("bizobject");
            String subEntryStatus = (String) row.get("entrystatus");
            String typeName = type.getString("name");
            String fileName = row.getString("filename");
            // A row with entrystatus "1" is reported as discarded but counted as a success for
            // both this packet and the run.
            if (StringUtils.equals("1", subEntryStatus)) {
                orderLogs.put(seq, new LogRecordBuilder()
                        .append(String.format(ResManager.loadKDString("第%1$s行<%2$s>子传输包已废弃。", "SyncDataPacketTask_44",
                                "sys-ricc-common", new Object[0]), seq, typeName)));
                totalSubSuccessCount++;//已废弃的子包也计入成功数
                successCount++;
                continue;
            }
            // A row with a blank file name is logged, is not counted, and keeps its existing sync
            // state.
            if (StringUtils.isBlank(fileName)) {
                orderLogs.put(seq, new LogRecordBuilder()
                        .append(String.format(
                                ResManager.loadKDString("第%1$s行<%2$s>子传输包【%3$s】，无法获取子传输包文件名。%4$n",
                                        "SyncDataPacketTask_45", "sys-ricc-common", new Object[0]),
                                seq, typeName, fileName)));
                continue;
            }
            String guideNumber = type.getString("number");
            // A row already in state "1" counts as a success without being imported again.
            if (StringUtils.equals("1", row.getString("entrysyncstate"))) {
                // 子包已同步成功
                totalSubSuccessCount++;
                successCount++;
                continue;
            }
            // The row is marked failed and time-stamped before the import. Only the success branch
            // sets it back to "1", so every later exit leaves "2".
            row.set("entrysyncstate", "2");
            row.set("entryupdatetime", System.currentTimeMillis());
            String fileUrl = getFileUrl(row);
            if (fileUrl == null) {
                // 找不到子传输包文件
                orderLogs.put(seq, new LogRecordBuilder().append(String
                        .format(ResManager.loadKDString("第%1$s行<%2$s>子传输包【%3$s】，找不到子传输包文件。%n", "SyncDataPacketTask_47",
                                "sys-ricc-common", new Object[0]), seq, typeName, fileName)));
                continue;
            }

            // Only "ricc_configitems" rows are imported as config; every other sub-packet type is
            // imported as base data.
            String packetType = "ricc_configitems".equals(row.getString("subpackettype"))
                    ? DataPacketTypeEnum.CONFIG.getVal()
                    : DataPacketTypeEnum.BASEDATA.getVal();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("fileUrl", fileUrl);
            param.put("fileName", fileName);
            // Null when the row's bizobject number matched no guide.
            param.put("guideInfo", guideMap.get(guideNumber));
            param.put("synmode", syncMod);
            param.put("pageId", pageId);

            SdpOutputParams sdpOutputParams = null;
            try {
                String custparamStr = row.getString("custparam_tag");
                // custparam_tag must be a JSON object; a parse failure or a non-map result throws
                // inside this try and is logged as a failed row.
                Map<String, Object> custParam = (Map<String, Object>) JSON.parse(custparamStr);
                param.put("custparam", custParam);
                sdpOutputParams = SubDataPacketDispatch.importPacket(packetType, param);
            } catch (Exception e) {
                logger.error(e);
                orderLogs.put(seq, new LogRecordBuilder().append(
                        String.format(ResManager.loadKDString("第%1$s行<%2$s>子传输包【%3$s】同步失败。%n", "SyncDataPacketTask_48",
                                "sys-ricc-common", new Object[0]), seq, typeName, fileName),
                        e));
                continue;
            }

            // sdpOutputParams is non-null here, because the catch branch always continues.
            if (!sdpOutputParams.isSuccess()) {
                LogRecordBuilder logRecordBuilder = new LogRecordBuilder();

                logRecordBuilder.append(String.format(ResManager.loadKDString("%n第%1$s行<%2$s>子传输包【%3$s】 %4$s",
                                "SyncDataPacketTask_49", "sys-ricc-common", new Object[0]), seq, typeName, fileName,
                        sdpOutputParams.getErrorStr()));
                // Developer detail is kept apart from the user message, through appendDev.
                if (!StringUtils.isEmpty(sdpOutputParams.getDevErrorStr())) {
                    logRecordBuilder.appendDev(String.format(ResManager.loadKDString("%n第%1$s行<%2$s>子传输包【%3$s】 %4$s",
                                    "SyncDataPacketTask_49", "sys-ricc-common", new Object[0]), seq, typeName, fileName,
                            sdpOutputParams.getDevErrorStr()));
                }

                orderLogs.put(seq, logRecordBuilder);
            } else {
                row.set("entrysyncstate", "1");
                totalSubSuccessCount++;
                // 每有一个子包部署完成，就刷新一遍进度
                getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
                successCount++;
            }
        }
        if (orderLogs.size() > 0) {
            // 按照顺序记入日志
            for (int i = 1; i <= subSize; i++) {
                if (orderLogs.containsKey(i)) {
                    errorMsg.append(orderLogs.get(i).getMessageStr(), orderLogs.get(i).getDevMessageStr());
                }
            }
        }
        errorMsg.setEndTime(System.currentTimeMillis());
        return successCount;
    }

    public TransferPacketProgress getSyncProgress() {
        // The first call fixes the progress to the taskId current at that moment.
        if (syncProgress == null) {
            syncProgress = new TransferPacketProgress(taskId, CommonConstant.getMsgTransferPacketName());
        }
        return syncProgress;
    }

    /**
     * 拉取勾选的同步数据包，按类型和编码排序
     *
     * @param selectPackets 传输包主键
     * @return 同步数据包
     */
    private DynamicObject[] querySyncData(Object[] selectPackets) {
        // Packets are selected by id together with a sub-entry condition of entrystatus "0", and
        // sorted by type descending, then number.
        QFilter qFilter = new QFilter("id", "in", selectPackets).and(new QFilter("subdatapacket.entrystatus", "=", "0"));
        return BusinessDataServiceHelper.load("ricc_datapacket", SELECT_FILEDS,
                qFilter.toArray(), "packettype desc,number asc");
    }

    /**
     * 获取传输包文件下载路径
     *
     * @param row 包含传输包文件的行
     * @return 传输包文件下载路径
     */
    private String getFileUrl(DynamicObject row) {
        // Only the first attachment is used. null means there is no attachment or it has no
        // fbasedataid, and processSubPacket treats either as a missing file.
        DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
        if (fileDy.isEmpty()) {
            return null;
        }
        DynamicObject file = fileDy.get(0);
        DynamicObject fileBaseDataId = file.getDynamicObject("fbasedataid");
        if (fileBaseDataId == null) {
            return null;
        }
        String fileUrl = fileBaseDataId.getString("url");
        return CommonUtil.checkUrl(fileUrl);
    }

    /**
     * 获取多个传输包里包含的子传输包个数
     *
     * @param selectDataPacket 传输包
     * @return 子传输包个数
     */
    public int getTotalSubPacket(DynamicObject[] selectDataPacket) {
        int total = 0;
        // Every loaded row is counted, including discarded and already-synced ones.
        for (DynamicObject dynamicObject : selectDataPacket) {
            DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
            total += dCollection.size();
        }
        return total;
    }

    /**
     * 得到当前传输包中的所有子包的底层引导，并按照自定义顺序排列
     *
     * @param packets 传输包信息
     * @return 引导信息
     */
    private LinkedHashMap<String, DynamicObject> getGuides(DynamicObject[] packets) {
        Set<Object> bdItemIds = new HashSet<>();
        Set<Object> configIds = new HashSet<>();

        // 首先找出所有需要拉取引导的子包的主键
        for (DynamicObject packet : packets) {
            String packetNumber = packet.getString("number");
            DynamicObjectCollection packetEntryRows = packet.getDynamicObjectCollection("subdatapacket");
            for (DynamicObject row : packetEntryRows) {
                String subPacketType = row.getString("subpackettype");
                DynamicObject bizObject = row.getDynamicObject("bizobject");
                // One row without a bizobject aborts the whole run before any packet is imported.
                if (Objects.isNull(bizObject)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("传输包%s分录存在脏数据，无法识别子包类型，请检查",
                            "SyncDataPacketTask_50", "sys-ricc-common", new Object[0]), packetNumber));
                }
                Object bizObjectId = bizObject.getPkValue();
                // Only these two sub-packet types yield guides; the sets remove duplicate ids
                // shared across packets.
                if ("ricc_basedata_item".equals(subPacketType)) {
                    bdItemIds.add(bizObjectId);
                } else if ("ricc_configitems".equals(subPacketType)) {
                    configIds.add(bizObjectId);
                }
            }
        }

        // 拉取所有底层档案和配置项
        LinkedHashMap<String, DynamicObject> guides = new LinkedHashMap<>();

        // Base-data guides are inserted before config guides, so the map's iteration order, and
        // therefore the import order, puts base data first.
        if (!bdItemIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", bdItemIds);
            DynamicObjectCollection bdItems = QueryServiceHelper.query("ricc_basedata_item",
                    CommonConstant.BDITEM_SELECTFILEDS,
                    qFilter.toArray(), "orderfield asc");
            bdItems.forEach(bdItem -> {
                guides.put(bdItem.getString("number"), bdItem);
            });
        }
        if (!configIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", configIds);
            DynamicObjectCollection configs = QueryServiceHelper.query("ricc_configitems",
                    CommonConstant.CONFIG_SELECTFILEDS,
                    qFilter.toArray(), "relylevel asc");
            configs.forEach(config -> {
                // The map is keyed by number. A config whose number matches an earlier base-data
                // item replaces that value but keeps the earlier position, as LinkedHashMap does
                // on a re-put.
                guides.put(config.getString("number"), config);
            });
        }

        return guides;
    }

    /**
     * 按照引导信息注册表排序
     *
     * @param guides 底层引导
     * @param entrys 待排序的行
     */
    private void sort(final Map<String, DynamicObject> guides, DynamicObjectCollection entrys) {
        ArrayList<String> orderedGuideList = new ArrayList<>(guides.keySet());
        // Rows are ranked by their bizobject number's position in the guide list, and a number not
        // found ranks -1, which puts it first. For example, with guides [A, B, C], rows C, X, A
        // sort as X(-1), A(0), C(2).
        entrys.sort((o1, o2) -> {
            String bizObjectType1 = o1.getString("bizobject.number");
            String bizObjectType2 = o2.getString("bizobject.number");
            return orderedGuideList.indexOf(bizObjectType1) - orderedGuideList.indexOf(bizObjectType2);
        });
    }

    private void buildLog(String number, String name, int total, int successCount, LogRecordBuilder logRecord) {
        // Used for run-level messages not tied to one packet, so number and name are empty and the
        // counts are zero.
        DynamicObject log = configLog.buildLog(number, name, total, successCount, 0, taskId, logRecord);
        configLog.writeLog("ricc_log", log);
    }

}
