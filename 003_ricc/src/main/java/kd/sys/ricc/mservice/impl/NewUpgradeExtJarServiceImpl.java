/*
 * Runs after an upgrade's SQL to store the bundled dynamic jar as a hot-deployed extension jar,
 * then resets the class cache for the current account. The jar is read from the classpath under
 * /kd/sys/ricc/extjar, copied fully into memory and saved under its file name with a localised
 * description. A missing resource is thrown as an exception. Failures while reading, saving or
 * resetting are caught and returned as a failed result.
 */
package kd.sys.ricc.mservice.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.upgrade.ClassManager;
import kd.bos.upgrade.ExtJarApi;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.exception.RiccBizException;

public class NewUpgradeExtJarServiceImpl implements IUpgradeService {
    private final static Log logger = LogFactory.getLog(NewUpgradeExtJarServiceImpl.class);
    private final static String JAR_NAME = "bamp-ricc-dynamic-1.0.jar";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(ResManager.loadKDString("ricc添加热部署jar包开始", "NewUpgradeExtJarServiceImpl_1", "sys-ricc-business"));
        // 获取资源
        String filePath = String.format("/kd/sys/ricc/extjar/%s", JAR_NAME);
        URL url = this.getClass().getResource(filePath);
        // When the resource is absent the method throws, so the failure set on upgradeResult is
        // never returned; the caller sees only the RiccBizException.
        if (null == url) {
            upgradeResult.setSuccess(false);
            String error = ResManager.loadKDString("找不到指定的bamp-ricc-dynamic jar包", "NewUpgradeExtJarServiceImpl_2", "sys-ricc-common");
            upgradeResult.setErrorInfo(error);
            throw new RiccBizException(error);
        }

        logger.info("ricc添加热部署jar包开始");
        //保存热部署jar包
        try (InputStream in = NewUpgradeExtJarServiceImpl.class.getResourceAsStream(filePath); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CommonUtil.inputStreamToOutputStream(in, out);
            ExtJarApi.save(JAR_NAME, ResManager.loadKDString("bamp-ricc-dynamic热部署插件", "NewUpgradeExtJarServiceImpl_3", "sys-ricc-common"), out.toByteArray(), "1KBEY0C69Q92", "kingdee");
            //清空缓存
            logger.info("ricc添加热部署jar包清空缓存，账套id:" + RequestContext.get().getAccountId());
            // The reset runs only after save has returned, so it is skipped whenever saving
            // throws.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception ex) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("ricc添加热部署jar包发生异常: %s", "NewUpgradeExtJarServiceImpl_4", "sys-ricc-common"),
                    CommonUtil.getExceptionDetailInfo(ex)));
            logger.info("ricc添加热部署jar包发生异常", ex);
        }
        logger.info("ricc添加热部署jar包结束");
        // This log text is set on both the success path and the caught-failure path, after any
        // error info has been recorded.
        upgradeResult.setLog(ResManager.loadKDString("ricc添加热部署jar包结束", "NewUpgradeExtJarServiceImpl_5", "sys-ricc-common"));
        return upgradeResult;
    }
}
