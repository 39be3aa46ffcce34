/*
 * Sends the data packets of the selected transfer tasks online to each task's target data center,
 * one packet at a time. realExecute loads the chosen tasks and their packets, then
 * handleTransferTasks builds login parameters per task and hands the packet rows to
 * handleDataPackets. For each packet, that method picks an action from its change and transfer
 * times, downloads the sub-packet files into a local directory, writes a json description with
 * their MD5 values, then zips, hex-encodes and sends the result through ApiUtil. Row statuses and
 * counters change along the way; the instance counters drive progress feedback, and the tasks are
 * saved once at the end.
 */
package kd.sys.ricc.common.schedule.transfer;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.log.ConfigLog;
import kd.sys.ricc.common.log.LogRecordBuilder;
import kd.sys.ricc.common.log.impl.ConfigLogImpl;
import kd.sys.ricc.common.schedule.AbstractSerailTask;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.MD5Util;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 在线传输任务，对选择的传输任务中的传输包重新打包后进行在线传输
 *
 */
@SuppressWarnings("unchecked")
public class TransferDataPacketTask extends AbstractSerailTask {

    /**
     * Keys shared by the target data center fields and the loginParam map passed to
     * ApiUtil.transfer; SRCDATACENTER is also a key in the packet json map.
     */
    public static final String EVNTYPE = "evntype";
    public static final String EVNURL = "evnurl";
    public static final String APPSECURET = "appsecuret";
    public static final String ACCOUNT_ID = "accountId";
    public static final String SRCDATACENTER = "srcdatacenter";

    /**
     * Format template with one %s for the packet number; callers pass it through String.format and
     * may append the remote message.
     */
    public String getTransferFailedMsg() {
        return ResManager.loadKDString("传输包 %s 在线传输任务失败：", "TransferDataPacketTask_23", "sys-ricc-common", new Object[0]);
    }

    private static Log log = LogFactory.getLog(TransferDataPacketTask.class);

    /**
     * Created lazily by getProcess, so use that accessor rather than the field.
     */
    private TransferPacketProgress transferProcess;

    private List<DynamicObject> logs;

    /**
     * preWriteLog opens an entry for each packet, and afterWriteLog closes it; its second argument
     * is 1 only on the success path.
     */
    private ConfigLog configLog = new ConfigLogImpl();

    /**
     * Sum of packet rows over all selected tasks, including rows that are later skipped; it is the
     * packet total in progress feedback.
     */
    private int subTotal;

    /**
     * Holds the number of selected task keys, not packets; it is the task total in progress
     * feedback.
     */
    private int selectedPacket = 0;

    /**
     * Counts tasks whose every packet row succeeded; raised only in the all-success branch of
     * handleTransferTasks.
     */
    private int totalSuccessCount = 0;

    /**
     * Counts packets that passed both file preparation and the online call.
     */
    private int totalSubSuccessCount = 0;

    // 目标数据中心用户
    private static final String TARGETDATACENTERUSER = "targetdatacenteruser";
    // 目标数据中心
    private static final String TARGETDATACENTER = "targetdatacenter";
    // 进行传输的用户
    private static final String DOTRANSFERER = "dotransferer";
    // 传输时间
    private static final String TRANSFERTIME = "transfertime";
    // 是否传输完成
    private static final String ISCOMPLETED = "iscompleted";
    // 完成时间
    private static final String COMPLETETIME = "completetime";

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> params) {
        // The selected list rows arrive as a serialized ListSelectedRowCollection string; empty
        // input stops the run as a failure before anything is loaded.
        String selectRowsStr = (String) params.get("selectRows");
        if (StringUtils.isEmpty(selectRowsStr)) {
            getProcess().fail(ResManager.loadKDString("请选择需要传输的任务!", "TransferDataPacketTask_24", "sys-ricc-common", new Object[0]));
            return;
        }

        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        DynamicObjectType transferTaskType = EntityMetadataCache.getDataEntityType("ricc_transfertask");
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        // The number of primary keys is the number of tasks selected.
        selectedPacket = primaryKeyValues.length;

        // 查询所有目标数据中心编号
        DynamicObject[] fnumbers = BusinessDataServiceHelper.load("ricc_destaccount", "number", null);
        // 目标数据中心编号拼接字符串（number1,number2...）
        String targetIds = Arrays.stream(fnumbers).map(e -> e.getString("number")).collect(Collectors.joining(","));

        DynamicObject[] selectedTransferTasks = BusinessDataServiceHelper.load(primaryKeyValues, transferTaskType);
        List<Object> ids = new ArrayList<>();
        if (selectedTransferTasks.length > 0) {
            // Gathers the packet id of every row of every selected task, so one bulk load can
            // fetch the full packets; subTotal grows by each task's row count, e.g. tasks with 2
            // and 3 rows give 5.
            for (DynamicObject selectedTransferTask : selectedTransferTasks) {
                DynamicObjectCollection dynamicObjectCollection = selectedTransferTask.getDynamicObjectCollection("datapackettrans");
                for (DynamicObject datapackettran : dynamicObjectCollection) {
                    DynamicObject datapacket = (DynamicObject) datapackettran.get("datapacket");
                    Object id = datapacket.getPkValue();
                    ids.add(id);
                }
                int size = dynamicObjectCollection.size();
                subTotal += size;
            }
        }

        DynamicObjectType datapacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        // If no task holds a packet row, the run fails and nothing is transferred or saved.
        if (ids.isEmpty()) {
            getProcess().fail(ResManager.loadKDString("请选择需要进行传输的传输包！", "TransferDataPacketTask_26", "sys-ricc-common", new Object[0]));
        } else {
            DynamicObject[] datapackets = BusinessDataServiceHelper.load(ids.toArray(), datapacketType);
            // Full packet objects keyed by id; handleDataPackets looks them up by the id on each
            // task row and skips rows whose packet is missing here.
            Map<Object, DynamicObject> datapacketInfo = new HashMap<>(datapackets.length);
            for (DynamicObject datapacket : datapackets) {
                Object id = datapacket.get("id");
                datapacketInfo.put(id, datapacket);
            }

            getProcess().feedbackTitle(String.format(ResManager.loadKDString("共勾选 %1$s 个传输任务，包含 %2$s 个传输包。%n", "TransferDataPacketTask_25", "sys-ricc-common", new Object[0]), selectedPacket, subTotal));
            String transferType = (String) params.get("transferType");
            handleTransferTasks(targetIds, selectedTransferTasks, datapacketInfo, transferType);

            // Final progress push after all tasks, which also covers the last counter values when
            // a task ended without any full success.
            getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);

            OperateOption option = OperateOption.create();
            // Saves all selected tasks in one operation, after handleTransferTasks has changed
            // their headers and packet row statuses in memory.
            SaveServiceHelper.saveOperate("ricc_transfertask", selectedTransferTasks, option);
            getProcess().complete();

            CommonUtil.saveLog(logs);
        }
    }

    /**
     * 处理传输任务
     *
     * @param targetIds           目标数据中心编号拼接字符串（number1,number2...）
     * @param selectedTransferTasks 选中的在线传输任务
     * @param datapacketInfo      传输包标识和传输包动态对象map
     * @param transferType        传输动作（传输或同步）
     */
    private void handleTransferTasks(String targetIds, DynamicObject[] selectedTransferTasks, Map<Object, DynamicObject> datapacketInfo, String transferType) {
        // Each task is handled independently: a failing packet only affects its own row and its
        // task's completion flag.
        for (DynamicObject selectedTransferTask : selectedTransferTasks) {
            String taskNo = selectedTransferTask.getString("billno");
            DynamicObjectCollection datapackettrans = selectedTransferTask.getDynamicObjectCollection("datapackettrans");
            int total = datapackettrans.size();

            // 目标数据中心
            DynamicObject targetdatacenter = selectedTransferTask.getDynamicObject(TARGETDATACENTER);

            // 初始化传输参数map
            Map<String, Object> loginParam = new HashMap<>(5);
            // Connection data comes from the target data center record, while the login user comes
            // from the task itself.
            loginParam.put(EVNURL, targetdatacenter.getString(EVNURL));
            loginParam.put(APPSECURET, targetdatacenter.getString(APPSECURET));
            loginParam.put(TARGETDATACENTERUSER, selectedTransferTask.getString(TARGETDATACENTERUSER));
            loginParam.put(ACCOUNT_ID, targetdatacenter.getString("number"));

            loginParam.put(EVNTYPE, targetdatacenter.getString(EVNTYPE));
            // A task without packet rows keeps its header unchanged and gets no completion status.
            if (total == 0) {
                continue;
            }

            // Returns only the number of packets actually sent successfully; packets that were
            // skipped count against the task.
            int packetSucCount = handleDataPackets(targetIds, datapackettrans, loginParam, datapacketInfo, taskNo, transferType);

            // 设置数据私有的值
            selectedTransferTask.set(DOTRANSFERER, UserServiceHelper.getCurrentUserId());
            // Puts the row collection, whose transferstatus and transfertime fields were changed
            // in place, back on the task before the save in realExecute.
            selectedTransferTask.set("datapackettrans", datapackettrans);
            getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);

            // 所有传输包传输失败，则传输任务传输失败
            if (packetSucCount == 0) {
                // Completion codes: "3" when no packet succeeded, "2" when some did, "1" when all
                // did. With 3 rows and 2 successes the task gets "2" and billstatus "C"; with 0
                // successes it gets "3" and "A".
                selectedTransferTask.set("billstatus", "A");
                selectedTransferTask.set(ISCOMPLETED, "3");
            // 仅部分传输成功，则传输任务部分成功
            } else if (packetSucCount > 0 && packetSucCount != total) {
                selectedTransferTask.set(ISCOMPLETED, "2");
                selectedTransferTask.set("billstatus", "C");
            // 全部传输成功，则传输任务传输成功
            } else {
                // Only a full success records a completion time and counts toward
                // totalSuccessCount.
                selectedTransferTask.set(ISCOMPLETED, "1");
                selectedTransferTask.set(COMPLETETIME, System.currentTimeMillis());
                selectedTransferTask.set("billstatus", "C");
                totalSuccessCount++;
                getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
            }
        }
    }

    /**
     * 处理传输包
     *
     * @param targetIds      目标数据中心编号拼接字符串（number1,number2...）
     * @param datapackettrans 传输任务中包含的传输包信息
     * @param loginParam     传输参数map
     * @param datapacketInfo 传输包标识和传输包动态对象map
     * @param taskNo         传输任务编号
     * @param transferType   传输动作（传输或同步）
     * @return 传输成功的传输包个数
     */
    private int handleDataPackets(String targetIds, DynamicObjectCollection datapackettrans, Map<String, Object> loginParam, Map<Object, DynamicObject> datapacketInfo, String taskNo,
                                  String transferType) {
        // Counts only packets that reach the end of the loop body; every other path uses continue.
        int packetSucCount = 0;
        for (DynamicObject datapackettran : datapackettrans) {
            // A new log builder per packet, so one packet's errors never reach the next one's log
            // entry.
            LogRecordBuilder errMsg = new LogRecordBuilder();
            if (errMsg.length() > 0) {
                errMsg.append("\n");
            }
            DynamicObject datapacket = (DynamicObject) datapackettran.get("datapacket");
            // Rows without a packet are skipped without a log entry or a status change.
            if (Objects.isNull(datapacket)) {
                continue;
            }
            Object id = datapacket.get("id");
            String transferstatus = datapackettran.getString("transferstatus");

            String datapacketNum = datapacket.getString("number");
            String billName = datapacket.getString("name");
            String datapacketNameAndNo = datapacketNum + " | " + billName;
            // The label "number | name" names the packet in the config log entry opened here.
            configLog.preWriteLog(taskNo, datapacketNameAndNo, 1, taskId);

            log.info(String.format(ResManager.loadKDString("校验参数:: 包：%1$s, 操作类型：%2$s, 传输状态：%3$s", "TransferDataPacketTask_27", "sys-ricc-common", new Object[0]), datapacketNameAndNo,
                    transferType, transferstatus));

            Date lastTransferTime = datapackettran.getDate(TRANSFERTIME);
            Date lastUpdateTime = datapacket.getDate("modifytime");
            // Without a modification time the packet cannot be compared with its last transfer, so
            // it is skipped and its row status stays as it was.
            if (lastUpdateTime == null) {
                errMsg.append(String.format(ResManager.loadKDString("传输包 %s 的修改时间为空，是异常数据，系统逻辑无法正确执行，请保存该传输包维护下修改时间字段", "TransferDataPacketTask_29", "sys-ricc-common", new Object[0]), datapacketNum));
                configLog.afterWriteLog(1,0,errMsg);
                continue;
            }
            String transType = "";
            log.info("传输包最后修改时间：" + lastUpdateTime);
            log.info("传输包最后传输时间：" + lastTransferTime);
            // When the packet has been transferred before and has not changed since, the action
            // depends on the requested mode and the row status. In transfer mode, only FAILED or
            // NOTSTART rows are sent again. In any other mode, SYN_SUCCESS rows are skipped,
            // FAILED or NOTSTART rows get "transferandsyn", and all other statuses get "onlysyn".
            // New or changed packets use the requested mode as it stands.
            if (lastTransferTime != null && !lastUpdateTime.after(lastTransferTime)) {
                // 修改时间不晚于传输时间
                if (StringUtils.equals(transferType, "transfer")) {
                    // 手动传输
                    if (StringUtils.equals(transferstatus, TransferStatusEnum.FAILED.getVal())
                            || StringUtils.equals(transferstatus, TransferStatusEnum.NOTSTART.getVal())) {
                        //传输失败 或 未开始 ->传输
                        transType = "transfer";
                    } else {
                        // Skipped packets are logged as failures (flag 0) but keep their current
                        // row status and transfer time.
                        errMsg.append(String.format(ResManager.loadKDString("传输包 %s 的现有内容已成功传输至目标数据中心，无需再次传输", "TransferDataPacketTask_30", "sys-ricc-common", new Object[0]), datapacketNum));
                        configLog.afterWriteLog(1,0,errMsg);
                        continue;
                    }
                } else if (StringUtils.equals(transferstatus, TransferStatusEnum.SYN_SUCCESS.getVal())) {//同步
                    errMsg.append(String.format(ResManager.loadKDString("传输包 %s 的现有内容已成功同步至目标数据中心，无需再次同步", "TransferDataPacketTask_31", "sys-ricc-common", new Object[0]), datapacketNum));
                    configLog.afterWriteLog(1,0,errMsg);
                    continue;
                } else {
                    //同步
                    if (StringUtils.equals(transferstatus, TransferStatusEnum.FAILED.getVal())
                            || StringUtils.equals(transferstatus, TransferStatusEnum.NOTSTART.getVal())) {
                        transType = "transferandsyn";
                        //传输失败 或 未开始 ->传输后同步
                    } else {
                        transType = "onlysyn";
                    }
                }
            } else {
                transType = transferType;
            }

            // The fully loaded packet is used from here on; the row's packet reference is only
            // used for the checks above.
            DynamicObject iccDatapacket = datapacketInfo.get(id);
            if (Objects.isNull(iccDatapacket)) {
                continue;
            }
            // 传输包动态对象 目标数据中心编号字段 赋值
            iccDatapacket.set("destdatacenter", targetIds);

            DynamicObjectCollection dCollection = iccDatapacket.getDynamicObjectCollection("subdatapacket");
            if (!Objects.isNull(dCollection) && !dCollection.isEmpty()) {
                // A fresh local working directory per packet; every path out of this branch
                // deletes it, whether the packet succeeded or failed.
                String filePath = CommonUtil.generateLocalPath();
                File fileTemp = CommonUtil.checkAndCreateDir(filePath);
                // 子传输包文件md5值
                Map<String, String> mD5 = new HashMap<>(dCollection.size());
                // Downloads each sub-packet file that is not voided into filePath and stores its
                // MD5 under its file name; download problems are added to errMsg instead of being
                // thrown.
                handleSubPackets(errMsg, datapacketNum, filePath, dCollection, mD5);

                //填充数据中心信息
                //生成json文件
                // A sub-packet that could not be fetched fails the packet before its json is written.
                if (errMsg.length() > 0 || writeToJson(errMsg, iccDatapacket, datapacketNum, filePath, mD5)) {
                    // Preparation failures mark the row FAILED but, unlike failures in
                    // compressAndTransfer, leave its transfer time unchanged.
                    datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
                    CommonUtil.deleteLocalFile(fileTemp);
                    configLog.afterWriteLog(1,0,errMsg);
                    continue;
                }

                // 压缩并进行在线传输
                if (compressAndTransfer(errMsg, loginParam, datapackettran, datapacketNum, filePath, transType, id)) {
                    CommonUtil.deleteLocalFile(fileTemp);
                    configLog.afterWriteLog(1,0,errMsg);
                    continue;
                }

                CommonUtil.deleteLocalFile(fileTemp);

                // Both the global packet counter and this task's counter go up, and progress is
                // pushed at once for each successful packet.
                totalSubSuccessCount++;
                packetSucCount++;
                configLog.afterWriteLog(1,1,errMsg);
                getProcess().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
            } else {
                // A packet without sub-packets cannot be sent; the row is marked FAILED without
                // creating a local directory.
                errMsg.append(String.format(ResManager.loadKDString("传输包 %s 不存在子传输包，传输失败！", "TransferDataPacketTask_32", "sys-ricc-common", new Object[0]), datapacketNum));
                datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());
                configLog.afterWriteLog(1,0,errMsg);
            }
        }
        return packetSucCount;
    }

    /**
     * 压缩并进行在线传输
     *
     * @param errMsg         错误消息
     * @param loginParam     传输参数map
     * @param datapackettran 传输任务中包含的传输包信息
     * @param datapacketNum  传输包编号
     * @param filePath       下载到本地的子传输包压缩包所在路径
     * @param transferType   传输动作（传输或同步）
     * @param id             传输包标识
     * @return 是否传输失败(True:失败,False:成功)
     */
    private boolean compressAndTransfer(LogRecordBuilder errMsg, Map<String, Object> loginParam, DynamicObject datapackettran, String datapacketNum, String filePath, String transferType,
                                        Object id) {
        //压缩
        Map<String, String> data = new HashMap<>(4);
        // compress returns null on failure after setting the row status itself, so there is
        // nothing left to do here but report failure.
        String dataStream = compress(errMsg, datapackettran, datapacketNum, filePath);
        if (dataStream == null) {
            return true;
        }

        data.put("data", dataStream);
        data.put("billno", datapacketNum);

        // methodName carries the action chosen in handleDataPackets, for example "onlysyn" for an
        // unchanged packet in sync mode.
        data.put("methodName", transferType);
        log.info("传输或同步同步传输包编码：" + datapacketNum);
        log.info("传输或同步同步类型参数：" + transferType);

        String response = null;
        try {
            response = ApiUtil.transfer(data, loginParam);
        } catch (RiccBizException e) {
            log.info("在线传输接口调用异常。", e);
            datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());   // 设置数据私有的值，传输状态为传输失败

            datapackettran.set(TRANSFERTIME, System.currentTimeMillis()); // 传输时间字段，设置为最新时间
            errMsg.append(String.format(getTransferFailedMsg(), datapacketNum), e);
            return true;
        } catch (Exception e) {
            log.info("在线传输接口调用异常。", e);
            datapackettran.set("transferstatus", TransferStatusEnum.FAILED.getVal());   // 设置数据私有的值，传输状态为传输失败
            datapackettran.set(TRANSFERTIME, System.currentTimeMillis());   // 传输时间字段，设置为最新时间
            errMsg.append(String.format(ResManager.loadKDString("传输包 %s 在线传输任务发生异常：", "TransferDataPacketTask_33", "sys-ricc-common", new Object[0]), datapacketNum), e);
            return true;
        }

        log.info("在线传输接口返回数据信息：" + response);
        Map<String, Object> resp = JSON.parseObject(response, Map.class);
        // Reads the row status from before this call's result is written; it decides below whether
        // this is a first delivery that should raise the download count.
        String transferstatus = datapackettran.getString("transferstatus");
        // 获取返回对象中的执行结果
        String transferResult = (String) resp.get("data");
        LogRecordBuilder syncMessage;
        // 返回消息无法解析为日志对象时，按原始内容记录
        try {
            syncMessage =
                    SerializationUtils.fromJsonString((String) resp.get("message"), LogRecordBuilder.class);
        } catch (Exception e) {
            log.info("转成LogRecordBuilder对象失败。", e);
            syncMessage = new LogRecordBuilder();
            syncMessage.append(resp.get("message"));
        }
        // A response without a data value fails the packet while leaving the row's status and
        // transfer time as they were.
        if (transferResult == null) {
            errMsg.append(String.format(getTransferFailedMsg(), datapacketNum) + syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
            return true;
        }

        // Any returned result, success or not, becomes the row status and stamps the transfer
        // time.
        datapackettran.set("transferstatus", transferResult);  // 设置传输状态为任务返回状态
        datapackettran.set(TRANSFERTIME, System.currentTimeMillis());   // 传输时间字段，设置为最新时间

        log.info("传输或同步设置最后状态：" + transferResult);

        // On SUCCESS or SYN_SUCCESS, the download count rises only when the previous status was
        // NOTSTART or FAILED, so resending an already delivered packet does not count twice.
        if (transferResult.equals(TransferStatusEnum.SUCCESS.getVal()) || transferResult.equals(TransferStatusEnum.SYN_SUCCESS.getVal())) {
            if (transferstatus.equals(TransferStatusEnum.NOTSTART.getVal()) || transferstatus.equals(TransferStatusEnum.FAILED.getVal())) {
                List<Object> addDownloadCountList = new ArrayList<>(1);
                addDownloadCountList.add(id);
                CommonUtil.addDownloadCount(addDownloadCountList);
            }
        } else {
            // Any other result fails the packet with the remote messages attached; a SYN_FAILED
            // result still raises the download count when the previous status was NOTSTART or
            // FAILED.
            errMsg.append(String.format(getTransferFailedMsg(), datapacketNum) + syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
            if (transferResult.equals(TransferStatusEnum.SYN_FAILED.getVal()) && (transferstatus.equals(TransferStatusEnum.NOTSTART.getVal()) || transferstatus.equals(
                    TransferStatusEnum.FAILED.getVal()))) {
                List<Object> addDownloadCountList = new ArrayList<>(1);
                addDownloadCountList.add(id);
                CommonUtil.addDownloadCount(addDownloadCountList);
            }
            return true;
        }
        return false;
    }

    /**
     * 压缩子传输包
     *
     * @param errMsg         错误消息
     * @param datapackettran 传输任务中包含的传输包信息
     * @param datapacketNum  传输包编号
     * @param filePath       下载到本地的子传输包压缩包所在路径
     * @return 经过十六进制编码后的压缩包内容，失败时为null
     */
    private String compress(LogRecordBuilder errMsg, DynamicObject datapackettran, String datapacketNum, String filePath) {
        // The zip is built in its own local directory, separate from filePath, and that directory
        // is removed in finally on both success and failure.
        String zipPath = CommonUtil.generateLocalPath();
        File zipfile = new File(zipPath + File.separator + datapacketNum + ".zip");
        File file = CommonUtil.checkAndCreateDir(zipPath);

        String data;
        // The output stream is opened first so the zip file exists before the input stream opens
        // the same file; toZip writes all of filePath into it, and the bytes are then read back
        // through the input stream.
        try (FileOutputStream fos = new FileOutputStream(zipfile);
             FileInputStream fileInputStream = new FileInputStream(zipfile);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream(4194304)) {
            CommonUtil.toZip(filePath, fos, false);
            CommonUtil.inputStreamToOutputStream(fileInputStream, buffer);
            byte[] datapacketBytes = buffer.toByteArray();
            // The zip bytes are sent as a hex string, which takes two characters per byte.
            data = Hex.encode(datapacketBytes);
        } catch (Exception e) {
            log.info("打包压缩失败。", e);
            errMsg.append(String.format(ResManager.loadKDString("传输包 %s 传输失败：", "TransferDataPacketTask_34", "sys-ricc-common", new Object[0]), datapacketNum), e);
            // Sets the row status to the literal "1", not to an enum value, and stamps the
            // transfer time.
            datapackettran.set("transferstatus", "1");
            datapackettran.set(TRANSFERTIME, System.currentTimeMillis());
            return null;
        } finally {
            CommonUtil.deleteLocalFile(file);
        }
        return data;
    }

    /**
     * 写入json文件
     *
     * @param errMsg         错误消息
     * @param iccDatapacket  传输包动态对象
     * @param datapacketNum  传输包编号
     * @param filePath       下载到本地的子传输包压缩包所在路径
     * @param mD5            子传输包压缩包md5值
     * @return 是否写入失败
     */
    private boolean writeToJson(LogRecordBuilder errMsg, DynamicObject iccDatapacket, String datapacketNum, String filePath, Map<String, String> mD5) {
        String fileName = "ricc_datapacket.json";
        // The json is a flat map of the packet's fields, with each sub-packet file name mapped to
        // its MD5, so names equal to field names would overwrite those fields.
        Map<String, Object> objectMap = CommonUtil.object2map(iccDatapacket);
        objectMap.putAll(mD5);

        // 将基础资料版本号字段设置为版本编号
        DynamicObject versionObject = iccDatapacket.getDynamicObject("packetversion");
        String versionNumber = null;
        if (versionObject != null) {
            versionNumber = versionObject.getString("number");
        }
        objectMap.put("packetversion_number", versionNumber);

        // 向json中填充传输来源路径信息
        EnvRoleEnum role = EnvRoleEnum.fromVal(SysParaUtil.getenvRole());
        String srcdatacenter = (String) objectMap.get(SRCDATACENTER);
        if (StringUtils.isEmpty(srcdatacenter)) {
            if (role != null) {
                objectMap.put(SRCDATACENTER, role.getName() + "(" + RequestContext.get().getAccountId() + ") -> ");
            }
        } else {
            if (role != null) {
                objectMap.put(SRCDATACENTER, srcdatacenter + "->" + role.getName() + "(" + RequestContext.get().getAccountId() + ") -> ");
            }
        }
        // 生成json 文件
        String fullFilePath = filePath + File.separator + fileName;
        try {
            CommonUtil.writeMap2File(fullFilePath, objectMap);
            // Returns false on success and true on failure, the opposite of what the method name
            // suggests.
            return false;
        } catch (Exception e) {
            errMsg.append(String.format(ResManager.loadKDString("传输包：%s 信息写入json文件失败。", "TransferDataPacketTask_35", "sys-ricc-common", new Object[0]), datapacketNum), e);
            return true;
        }
    }


    /**
     * 处理子传输包集合
     *
     * @param errMsg         错误消息
     * @param datapacketNum  传输包编号
     * @param filePath       下载到本地的子传输包压缩包所在路径
     * @param dCollection    子传输包集合
     * @param mD5            子传输包压缩包md5值
     */
    private void handleSubPackets(LogRecordBuilder errMsg, String datapacketNum, String filePath, DynamicObjectCollection dCollection, Map<String, String> mD5) {
        // Voided rows are collected here and passed on only after the loop, so the row indexes
        // used in messages stay valid during iteration.
        List<DynamicObject> invalidList = new ArrayList<>();
        for (int i = 0; i < dCollection.size(); i++) {
            DynamicObject row = dCollection.get(i);
            // 子传输包文件名
            String subFileName = (String) row.get("filename");

            // entrystatus 1 marks a voided sub-packet; it is neither downloaded nor reported as an
            // error.
            int status = row.getInt("entrystatus");

            //判断子传输包是否已作废，若已作废，记录在失效列表
            if (status == 1) {
                log.info("子传输包【" + subFileName + "】已作废，无需进行传输。");
                invalidList.add(row);
                continue;
            }
            DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
            if (!Objects.isNull(fileDy) && !fileDy.isEmpty()) {
                // Only the first attached file of a row is used.
                DynamicObject dataPackage = fileDy.get(0);
                // 子传输包文件信息
                DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");

                String fileUrl = (String) fileBaseDataId.get("url");
                // 检查url
                fileUrl = CommonUtil.checkUrl(fileUrl);
                // The local file is named after the row's filename field, so two rows with the
                // same name overwrite each other's file and MD5 entry.
                File subZipFile = new File(filePath + File.separator + subFileName);
                try (ByteArrayOutputStream by = CommonUtil.getFileOnputStream(fileUrl);
                     FileOutputStream downloadFile = new FileOutputStream(subZipFile)) {
                    downloadFile.write(by.toByteArray());
                } catch (IOException e) {
                    // Row numbers in messages are 1-based (i + 1); after a write failure the row
                    // gets no MD5 entry, and the non-empty errMsg makes handleDataPackets fail the
                    // packet.
                    errMsg.append(String.format(ResManager.loadKDString("传输包 %1$s 子传输包第%2$s行，写入临时文件夹失败。", "TransferDataPacketTask_37", "sys-ricc-common", new Object[0]), datapacketNum, i + 1), e);
                    continue;
                }

                // The MD5 is computed from the file as written locally, and writeToJson places it
                // in the packet json.
                String md5Str = MD5Util.fileToMD5(subZipFile);
                mD5.put(subFileName, md5Str);
            } else {
                //子传输包没有文件
                errMsg.append(String.format(ResManager.loadKDString("传输包 %1$s 子传输包第%2$s行，文件找不到！", "TransferDataPacketTask_36", "sys-ricc-common", new Object[0]), datapacketNum, i + 1));
            }
        }
        // Receives the whole collection together with the voided rows found above.
        CommonUtil.processInvalidPacket(dCollection, invalidList);
    }

    /**
     * Lazily creates the progress reporter using the inherited taskId, so every caller in the run
     * shares one instance.
     */
    public TransferPacketProgress getProcess() {
        if (transferProcess == null) {
            this.transferProcess = new TransferPacketProgress(taskId, CommonConstant.getMsgTransferTaskName());
        }
        return transferProcess;
    }
}
