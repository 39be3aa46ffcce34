/*
 * Runs as an upgrade hook after the upgrade SQL has executed. It deletes every registered
 * extension jar record whose number equals JAR_NAME through ExtJarApi, then resets ClassManager
 * for the current account. Any exception marks the result as failed and records the exception
 * details, but the end-of-run log is still written.
 */
package kd.sys.ricc.common.api.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.upgrade.ClassManager;
import kd.bos.upgrade.ExtJarApi;
import kd.sys.ricc.common.util.CommonUtil;

public class UpgradeExtJarServiceImpl implements IUpgradeService{
    /**
     * Compared against the "number" field of each entry returned by ExtJarApi.list.
     */
    public static final String JAR_NAME="bamp-ricc-dynamic-1.0.jar";
    private static final Log logger = LogFactory.getLog(UpgradeExtJarServiceImpl.class);

    // 执行sql结束
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据开始", "UpgradeExtJarServiceImpl_0", "sys-ricc-business", new Object[0]));
        logger.info("ricc热部署jar包清除缓存和数据库数据开始");
        try {
            // 执行删除原有jar包记录
            List<Map<String,Object>> list = ExtJarApi.list();
            // Every matching entry is deleted, so several records with the same name are all
            // removed; the id is turned into text and parsed as a long.
            for(Map<String,Object> oneMap: list){
                if(UpgradeExtJarServiceImpl.JAR_NAME.equals(oneMap.get("number"))) {
                    logger.info("ricc添加热部署jar包删除原先jar包，fid="+oneMap.get("id").toString());
                    // 删除原有名字相同jar包记录
                    ExtJarApi.delete(Long.parseLong(oneMap.get("id").toString()));
                }
            }
            // 清除缓存
            logger.info("ricc添加热部署jar包清空缓存，账套id:"+RequestContext.get().getAccountId());
            // The reset follows the deletions; if a deletion throws, the reset is skipped and the
            // catch block reports the failure.
            ClassManager.reset(RequestContext.get().getAccountId());
        } catch (Exception e) {
            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据发生异常: %s", "UpgradeExtJarServiceImpl_1", "sys-ricc-business", new Object[0]), CommonUtil.getExceptionDetailInfo(e)));
            logger.info("ricc热部署jar包清除缓存和数据库数据发生异常", e);
        }
        logger.info("ricc热部署jar包清除缓存和数据库数据结束");
        upgradeResult.setLog(ResManager.loadKDString("ricc热部署jar包清除缓存和数据库数据结束", "UpgradeExtJarServiceImpl_2", "sys-ricc-business", new Object[0]));
        return upgradeResult;
    }
}
