/*
 * Deploys a metadata transfer package received from upstream into the current environment by
 * running an import as a real-time scheduled job and turning the job's result into an output
 * message and status. The import path refuses to run in a production environment or without page
 * permission. It then resolves the target business cloud from the package's custom parameters and
 * passes a temporary file URL plus the cloud id to the job. It blocks while relaying job progress
 * to the caller's progress tracker, then reads the job data to count failed, succeeded and
 * repeated-SQL entries.
 */
package kd.sys.ricc.common.datapacket.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.datapacket.SubDataPacket;
import kd.sys.ricc.common.datapacket.model.SdpInputParams;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.schedule.TaskHandler;
import kd.sys.ricc.common.schedule.TaskIf;
import kd.sys.ricc.common.schedule.addpacket.AddPacketProgress;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ScheduleUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 元数据部署(接受上游元数据传输包，部署到目的环境)
 **/
public class MetaDataDeployImpl implements SubDataPacket {
    private static  final  Log  logger = LogFactory.getLog(MetaDataDeployImpl.class);
    /**
     * Entity queried by its number field to turn the package's cloud number into the target cloud
     * id.
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    public static final String META_DATA_DEPLOY_IMPL_0 = "MetaDataDeployImpl_0";

    /**
     * Export is not handled by this implementation; it returns null.
     */
    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return null;
    }

    /**
     * Each early exit returns the output with only an appended message; the status is set only
     * after the job's data has been read.
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // The environment check comes first, so no permission check, lookup or job runs in
        // production.
        if (EnvTypeHelper.isProductEnv()){
            String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", META_DATA_DEPLOY_IMPL_0, "sys-ricc-formplugin");
            sdpOutputParams.append(errorMsg);
            return sdpOutputParams;
        }

        // 校验是否有导入权限，如无权限则提示
        boolean isHasPermisson = AppUtils.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000003ae");
        if (!isHasPermisson) {
            sdpOutputParams.append(ResManager.loadKDString("没有导入权限，请先添加导入权限后再试。", "MetaDataDeployImpl_1", "sys-ricc-common"));
            return sdpOutputParams;
        }

        // 获取文件url
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");

        //获取所属业务云
        Map<String, Object> custParam = (Map<String, Object>) sdpInputParams.getParam().get("custparam");
        // The custom parameter map must be present; a missing or empty cloud number stops the
        // import before any job is dispatched.
        String cloudNumber = (String) custParam.get("cloudNumber");

        if (StringUtils.isEmpty(cloudNumber)) {
            sdpOutputParams.append(ResManager.loadKDString("元数据传输包异常，无法获取元数据包需要部署到的业务云。", "MetaDataDeployImpl_15", "sys-ricc-common"));
            return sdpOutputParams;
        }

        // 根据业务云编码查询业务云id
        QFilter qFilter = new QFilter("number", "=", cloudNumber);
        // A null result means the target environment has no cloud with that number, and the
        // message asks the user to create it first.
        DynamicObject selectCloudObject = BusinessDataServiceHelper.loadSingleFromCache(BOS_DEVPORTAL_BIZCLOUD, qFilter.toArray());

        if (selectCloudObject == null) {
            sdpOutputParams.append(String.format(ResManager.loadKDString("元数据传输包异常，通过云编码：%1$s 无法获取目标系统业务云信息，请确认是否存在该编码的业务云，如不存在" +
                    "请先在目标环境创建编码为：%2$s 的业务云，然后再次执行同步。", "MetaDataDeployImpl_16",
                    "sys-ricc-common"), cloudNumber, cloudNumber));
            return sdpOutputParams;
        }
        String selectCloudId = selectCloudObject.getString("id");
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        //获取临时文件url
        String tempFileUrl = CommonUtil.getTempUrlFormFileUrl(fileUrl, 30 * 60 * 10);
        String urlName = (String) sdpInputParams.getParam().get("fileName");

        //构造导入插件参数
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(urlName, tempFileUrl);
        jsonArr.add(jsonObj);
        String urlArr = jsonArr.toJSONString();
        Map<String, Object> params = new HashMap<>(8);
        params.put("urlarr", urlArr);
        //导入到那个业务云
        params.put("bizcloudid", selectCloudId);

        //构造定时任务请求对象
        JobFormInfo jobFormInfo = this.buildJobFormInfo(params);
        //调用定时任务接口
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // Each job update is forwarded to the caller's progress tracker with 10 taken off values
        // of 10 or more, so 100 is shown as 90, while 5 passes as 5.
        TaskHandler taskHandler = new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,
                        (taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 10 : taskInfo.getProgress()), taskInfo.getDesc(),
                        ScheduleUtil.getTaskCustData(taskInfo));
            }
        });
        // Blocks this thread until the job ends, so the task queried next holds its final status
        // and data.
        taskHandler.wait2End();

        //查看定时任务结果
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // A failed job returns only its failure reason.
        if (taskInfo.getStatus().equalsIgnoreCase("FAILED")) {
            sdpOutputParams.append(taskInfo.getFailureReason());
            return sdpOutputParams;
        }
        // Blank job data adds nothing and leaves the status as the output object had it.
        if (!StringUtils.isBlank(taskInfo.getData())) {
            Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
            // The success flag is read as a string; any value other than "true" (ignoring case)
            // falls to the else branch.
            if (Boolean.parseBoolean((String) data.get("success"))) {
                sdpOutputParams.setStatus(0);
                // installmsg is expected to hold up to three lists; a missing list counts as zero.
                Map<String, List<Map<String, String>>> installMsg = (Map<String, List<Map<String, String>>>) data.get("installmsg");
                List<Map<String, String>> errorList = installMsg.get("errorlist");
                List<Map<String, String>> successList = installMsg.get("successlist");
                List<Map<String, String>> repeatSqlList = installMsg.get("repeatsqllist");
                // 新建日志
                StringBuilder stringBuilder = new StringBuilder();
                // The three calls run in this order, so the builder first holds the key->value
                // detail of the error entries, then success, then repeated-SQL, and the count
                // summary is appended after them.
                int error = this.getSize(errorList,stringBuilder);
                int success= this.getSize(successList,stringBuilder);
                int repeatSql = this.getSize(repeatSqlList,stringBuilder);
                // With a successful job and no errors, the status stays 0 and no message is added.
                if (error > 0) {
                    stringBuilder.append(ResManager.loadKDString("失败：", "MetaDataDeployImpl_4", "sys-ricc-common"));
                    stringBuilder.append(error);
                    stringBuilder.append(ResManager.loadKDString("个文件", "MetaDataDeployImpl_0", "sys-ricc-common"));
                    // When repeated-SQL entries exist, the summary adds the success count and the
                    // repeated-SQL count after the failure count.
                    if (repeatSql > 0 ) {
                        stringBuilder.append(ResManager.loadKDString("MetaDataDeployImpl_5","MetaDataDeployImpl_17","sys-ricc-common"));
                        stringBuilder.append(success);
                        stringBuilder.append(ResManager.loadKDString("个文件","MetaDataDeployImpl_0","sys-ricc-common"));
                        stringBuilder.append("MetaDataDeployImpl_5");
                        stringBuilder.append(ResManager.loadKDString("sys-ricc-common","MetaDataDeployImpl_18","sys-ricc-common"));
                        stringBuilder.append(repeatSql);
                        stringBuilder.append(ResManager.loadKDString("个文件","MetaDataDeployImpl_0","sys-ricc-common"));
                    }else {
                        stringBuilder.append(ResManager.loadKDString("，成功：","MetaDataDeployImpl_17","sys-ricc-common"));
                        stringBuilder.append(success);
                        logger.info("元数据导出日志",stringBuilder.toString());
                        stringBuilder.append(ResManager.loadKDString("个文件","MetaDataDeployImpl_0","sys-ricc-common"));
                    }
                    // Any error entry turns the result into status 1 even though the job itself
                    // reported success.
                    sdpOutputParams.setStatus(1);
                    sdpOutputParams.append(stringBuilder.toString());
                }
            }else {
                // The raw job data is returned as the message when the import did not report
                // success.
                sdpOutputParams.append(taskInfo.getData());
                //其他失败原因
                sdpOutputParams.setStatus(1);
            }
        }
        return sdpOutputParams;
    }


    /**
     * 构造定时任务对象
     */
    private JobFormInfo buildJobFormInfo(Map<String, Object> params) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(ResManager.loadKDString("实施配置中心导入元数据","MetaDataDeployImpl_8","sys-ricc-common"));
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("ricc");
        // The task class is named by string, so it is resolved only when the scheduler runs the
        // job.
        jobInfo.setTaskClassname("kd.bos.devportal.app.plugin.AppImportTask");
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // Empty parent and root page ids tie the job to no form page.
        jobFormInfo.setParentPageId("");
        jobFormInfo.setRootPageId("");
        // 30 * 60 gives 1800 as the job timeout.
        jobFormInfo.setTimeout(30 * 60);
        return jobFormInfo;
    }

    /**
     * Appends every key->value pair of each non-null map straight after the previous one with no
     * separator, so two entries {a:x} and {b:y} give "a->xb->y".
     */
    private void buildLogs(List<Map<String, String>> list, StringBuilder stringBuilder) {
        Map<String, String> tempMap = null;
        for (int i=0;i <list.size();i++) {
            tempMap=list.get(i);
            if (tempMap != null) {
                Set<Map.Entry<String, String>> entrySet = tempMap.entrySet();
                for (Map.Entry<String,String> entry :entrySet) {
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("->");
                    stringBuilder.append(entry.getValue());
                }
            }
        }
    }
    /**
     * Returns the count of non-empty entries and also appends their details to the builder, so a
     * null list gives 0 and adds nothing.
     */
    private int getSize(List<Map<String,String>> list, StringBuilder stringBuilder) {
        int size = 0;
        if (list != null) {
            // Empty maps are dropped before counting, so they neither add to the count nor write
            // log text.
            list = list.stream().filter(f -> !f.isEmpty()).collect(Collectors.toList());
            size = list.size();
            this.buildLogs(list,stringBuilder);
        }
        return size;
    }
}
