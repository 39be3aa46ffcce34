/*
 * Receives a hex-encoded zip data packet through a web API call and uploads it, synchronizes it,
 * or does both, depending on the "methodName" parameter. doService dispatches the call: "transfer"
 * uploads and returns, "transferandsyn" uploads and then falls through to doSync, and "onlysyn"
 * goes straight to doSync. Any other value returns success with only the opening message. One
 * LogRecordBuilder collects the message text across every stage. The ApiResult data carries a
 * TransferStatusEnum value. doSync needs a "ricc_datapacket" record whose number equals "billno";
 * if none exists it uploads "data" again, then runs SyncDataPacketTask and reads the record's
 * syncstate.
 */
package kd.sys.ricc.common.api.service;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.api.ApiArgs;
import kd.sys.ricc.common.api.RiccWebApiService;
import kd.sys.ricc.common.datapacket.DataPackageUploader;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.log.LogRecordBuilder;
import kd.sys.ricc.common.schedule.sync.SyncDataPacketTask;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

public class DataPkgTransferAndSynService extends RiccWebApiService {

    private static final Log logger = LogFactory.getLog(DataPkgTransferAndSynService.class);

    @Override
    protected void doService(ApiArgs apiArgs) {
        super.doService(apiArgs);
        // The same builder is handed to doSync, so the final message holds the text of every stage
        // in the order the stages ran.
        LogRecordBuilder msg = new LogRecordBuilder();
        msg.append(ResManager.loadKDString("\n目标数据中心接口调用成功，数据处理中...\n", "DataPkgTransferAndSynService_21", "sys-ricc-common", new Object[0]));
        ApiResult apiResult = new ApiResult();
        Map<String, Object> params = apiArgs.getParam();
        String methodName = (String) params.get("methodName");
        logger.info("开始执行同步，同步类型参数：" +methodName);
        // Only the two upload modes read "data" here; "onlysyn" skips this block, though doSync
        // still reads "data" if the packet record is missing on this side.
        if (methodName.equals("transfer") || methodName.equals("transferandsyn")) {
            String data = (String) params.get("data");

            DataPackageUploader uploader = this.uploadPacket(data);
            // A failed upload ends the call with FAILED status, and no sync is attempted.
            if(!uploader.isSuccess()) {
                apiResult = ApiResult.fail(msg.append(String.format(ResManager.loadKDString("传输包上传失败：%s", "DataPkgTransferAndSynService_12", "sys-ricc-common", new Object[0]),
                        uploader.getMsg())).toString());
                apiResult.setData(TransferStatusEnum.FAILED.getVal());
                apiArgs.setResult(apiResult);
                return;
            }
            // Transfer-only calls stop here with SUCCESS; "transferandsyn" falls through to the
            // sync branch below.
            if (methodName.equals("transfer")) {
                logger.info("传输成功！");
                apiResult.setMessage(msg.append(ResManager.loadKDString("传输成功！", "DataPkgTransferAndSynService_14", "sys-ricc-common", new Object[0])).toString());
                apiResult.setSuccess(true);
                apiResult.setData(TransferStatusEnum.SUCCESS.getVal());
                apiArgs.setResult(apiResult);
                return;
            }
        }

        if (methodName.equals("transferandsyn") || methodName.equals("onlysyn")) {
            this.doSync(apiArgs, msg, apiResult, params);
        }else {
            apiResult.setMessage(msg.toString());
            apiResult.setSuccess(true);
            apiArgs.setResult(apiResult);
            logger.info(String.format("执行完成，执行结果：%1$s，结果信息：%2$s", apiResult.getData(), apiResult.getMessage()));
        }
    }

    /**
     * Decodes the hex text into bytes and wraps them in a zip stream. The uploader constructor can
     * already flag a failure while reading, in which case doUpload is not called. All three exits
     * return the same uploader, so the caller must check isSuccess; only the log line differs
     * between the two failure cases.
     */
    private DataPackageUploader uploadPacket(String data) {
        byte[] dataPacket = Hex.decode(data);
        DataPackageUploader uploader = new DataPackageUploader(new ZipInputStream(new ByteArrayInputStream(dataPacket)));
        if(!uploader.isSuccess())
        {
            logger.info("数据接收失败：" + uploader.getMsg());
            return uploader;
        }
        uploader.doUpload();
        if(!uploader.isSuccess())
        {
            logger.info("上传失败：" + uploader.getMsg());
            return uploader;
        }
        return uploader;
    }

    private void doSync(ApiArgs apiArgs, LogRecordBuilder msg, ApiResult apiResult, Map<String, Object> params) {
        msg.append(ResManager.loadKDString("开始执行数据包同步...\n", "DataPkgTransferAndSynService_23", "sys-ricc-common", new Object[0]));
        // 判断当前环境是否可执行远程同步
        boolean canRemoteSync = SysParaUtil.canRemoteSync();
        // When the system parameter disallows remote sync, the result is SYN_FAILED even though
        // any upload in this call has already succeeded.
        if(!canRemoteSync){
            logger.info("当前环境不支持远程同步");
            apiResult.setMessage(msg.append(ResManager.loadKDString("传输包已传输成功，同步失败，目标环境不支持远程同步。如需支持，请先到目标环境实施配置中心【基础设置】->【参数设置】进行配置。", "DataPkgTransferAndSynService_01", "sys-ricc-common", new Object[0])).toString());
            apiResult.setSuccess(false);
            apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
            apiArgs.setResult(apiResult);
            return;
        }
        String billNo = (String) params.get("billno");
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        // The limit of 1 means at most one primary key comes back, and pks.get(0) later reads that
        // key.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket", new QFilter("number", "=", billNo).toArray(), (String) null, 1);
        // A missing packet record is recovered by uploading the packet sent in this call, then
        // querying by bill number again.
        if (pks.isEmpty()) {
            logger.info("目标环境找不到需要同步的包。");
            String data = (String) params.get("data");
            DataPackageUploader uploader = this.uploadPacket(data);
            if(!uploader.isSuccess())
            {
                apiResult = ApiResult.fail(msg.append(String.format(ResManager.loadKDString("目标环境传输包丢失，重新传输包上传失败：%s", "DataPkgTransferAndSynService_13", "sys-ricc-common", new Object[0]),
                        uploader.getMsg())).toString());
                apiResult.setData(TransferStatusEnum.FAILED.getVal());
                apiArgs.setResult(apiResult);
                return;
            }
            pks = QueryServiceHelper.queryPrimaryKeys("ricc_datapacket", new QFilter("number", "=", billNo).toArray(), (String) null, 1);
        }

        pks.forEach((pk) -> {
            listSelectedRows.add(new ListSelectedRow(pk));
        });

        // The selected rows are serialized into the parameter map passed to the sync task.
        Map<String, Object> methodParam = new HashMap<>(2);
        methodParam.put("selectRows", listSelectedRows.serialize());

        try {
            SyncDataPacketTask syncDataPacketTask = new SyncDataPacketTask();
            syncDataPacketTask.execute(RequestContext.get(), methodParam);
        } catch (Exception e) {
            logger.info("执行同步发生异常 ", e);
            apiResult = ApiResult.fail(msg.append(ResManager.loadKDString("同步时发生异常：", "DataPkgTransferAndSynService_16", "sys-ricc-common", new Object[0]), e).toString());
            apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
            apiArgs.setResult(apiResult);
            return;
        }

        // Success here only means the task ran without throwing; the real sync outcome is carried
        // by the data value set below.
        apiResult.setSuccess(true);
        DynamicObject pkg = BusinessDataServiceHelper.loadSingle(pks.get(0), "ricc_datapacket", "syncstate");
        String synStatus = pkg.getString("syncstate");
        // A syncstate of "1" is treated as a successful sync; any other value, including null,
        // takes the failure branch.
        if (StringUtils.equals(synStatus, "1")){
            apiResult.setData(TransferStatusEnum.SYN_SUCCESS.getVal());
            msg.append(TransferStatusEnum.SYN_SUCCESS.getName());
        }else {
            apiResult.setData(TransferStatusEnum.SYN_FAILED.getVal());
            msg.append(TransferStatusEnum.SYN_FAILED.getName());
            // 查询失败日志信息
            QFilter[] qFilters = new QFilter[]{new QFilter("taskid", "=", methodParam.get("taskId")), new QFilter("billno", "=", billNo)};
            DynamicObject logs = BusinessDataServiceHelper.loadSingle("ricc_log", "id,billno,name,message,message_tag,devmessage,devmessage_tag", qFilters);
            msg.append(String.format(ResManager.loadKDString("原因如下：%s", "DataPkgTransferAndSynService_17", "sys-ricc-common", new Object[0]), logs.get("message_tag")),  logs.getString("devmessage_tag"));
        }
        apiResult.setMessage(msg.toString());
        apiArgs.setResult(apiResult);
        logger.info(String.format("执行同步完成，执行结果：%1$s，结果信息：%2$s", apiResult.getData(), apiResult.getMessage()));
    }
}
