/*
 * Calls a remote service method and returns its result, choosing between the business-cloud
 * dispatcher and the platform dispatcher based on the cloud number. While it runs, it builds a
 * localized trace of each step with elapsed times, and the finally block logs that trace once,
 * whether the call succeeds or fails. The parameter-object overload unpacks its fields and
 * delegates to the positional overload. Any failure is rethrown as RiccBizException, keeping only
 * the original message text.
 */
package kd.sys.ricc.common.microservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

public class MicroServiceHandler {

    protected static Log logger = LogFactory.getLog(MicroServiceHandler.class);

    public Object execute(MicroServiceParam microServiceParam){
        // The parameter's toString is logged before delegation, so a null parameter fails here and
        // nothing is dispatched.
        logger.info("微服务参数："+microServiceParam.toString());
        return execute(microServiceParam.getCloudNumber(),microServiceParam.getAppNumber(),microServiceParam.getServiceName(),microServiceParam.getMethodName(),microServiceParam.getParas());
    }

    /**
     * Returns whatever the dispatched service returns, which may be null; paras is passed through
     * unchanged as the target method's arguments.
     */
    public Object execute(String cloudNumber,String appNumber, String serviceName, String methodName, Object... paras){
        long begin = System.currentTimeMillis();
        logger.info(String.format("执行实施配置中心微服务MicroServiceHandler：%s",begin));
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("开始执行微服务", "MicroServiceHandler_0", "sys-ricc-common"));
        Object result = null;
        try {
            //以下云按平台微服务调用
            List<String> list = new ArrayList<>(4);
            // These platform cloud numbers are matched case-sensitively: "SYS" clears
            // inCloudNumber and routes to invokeBOSService, while "sys" does not match and takes
            // the business-cloud branch.
            list.add("WFS");
            list.add("DEV");
            list.add("EIP");
            list.add("SYS");
            String inCloudNumber = cloudNumber;
            if(list.contains(cloudNumber)){
                inCloudNumber = null;
            }
            long beginMicroService = System.currentTimeMillis();
            logger.info(String.format("调用微服务接口：%s",beginMicroService));
            //指定了业务云，则调用该云下应用的微服务接口
            if(StringUtils.isNotEmpty(inCloudNumber)){
                sb.append(ResManager.loadKDString("执行【", "MicroServiceHandler_1", "sys-ricc-common")).append(cloudNumber).append(ResManager.loadKDString("】云下【", "MicroServiceHandler_2", "sys-ricc-common")).append(appNumber).append(ResManager.loadKDString("】应用的微服务接口，", "MicroServiceHandler_3", "sys-ricc-common"));
                // The original cloudNumber is lowercased here; it cannot be null on this branch
                // because the emptiness check above already passed.
                result = DispatchServiceHelper.invokeBizService(cloudNumber.toLowerCase(), appNumber, serviceName, methodName, paras);
            }else {
                //平台云或未指定云，调用平台应用的微服务接口
                sb.append(ResManager.loadKDString("执行平台【", "MicroServiceHandler_4", "sys-ricc-common")).append(appNumber).append(ResManager.loadKDString("】应用的微服务接口，", "MicroServiceHandler_3", "sys-ricc-common"));
                result = DispatchServiceHelper.invokeBOSService(appNumber, serviceName,
                        methodName, paras);
            }
            long endMicroService = System.currentTimeMillis();
            logger.info(String.format("微服务接口调用完成：%s",endMicroService));
            sb.append(ResManager.loadKDString("执行微服务接口耗时", "MicroServiceHandler_5", "sys-ricc-common")).append(endMicroService - beginMicroService);
            sb.append(ResManager.loadKDString("微服务执行完毕。", "MicroServiceHandler_6", "sys-ricc-common"));
            if(result != null){
                sb.append(ResManager.loadKDString("微服务接口返回结果为：", "MicroServiceHandler_7", "sys-ricc-common")).append(result);
            }else {
                sb.append(ResManager.loadKDString("微服务接口无返回值。", "MicroServiceHandler_8", "sys-ricc-common"));
            }
        }catch (Exception e){
            sb.append(ResManager.loadKDString("微服务【", "MicroServiceHandler_9", "sys-ricc-common")).append(cloudNumber).append("-").append(appNumber).append("-").append(methodName).append(ResManager.loadKDString("】执行失败，原因：", "MicroServiceHandler_10", "sys-ricc-common")).append(e.getMessage()).append("。");
            throw new RiccBizException(String.format(ResManager.loadKDString("执行微服务失败：%s", "MicroServiceHandler_11", "sys-ricc-common"),e.getMessage()));
        } finally {
            // This block runs on both success and failure, so the total elapsed time and the whole
            // trace are always logged exactly once.
            long end = System.currentTimeMillis();
            logger.info(String.format("实施配置中心微服务MicroServiceHandler执行完毕：%s",end));
            sb.append(ResManager.loadKDString("MicroServiceHandler耗时：", "MicroServiceHandler_12", "sys-ricc-common")).append(end - begin).append("sys-ricc-common");
            logger.info(sb.toString());
        }
        return result;
     }
}
