/*
 * Runs after the upgrade SQL script to set the initialization status of existing sync scheme
 * configuration data. It first checks for one fixed configuration row and, if that row is absent,
 * returns a successful result carrying only a log. Otherwise it runs a pre-insert SQL file, reads
 * that row's deploy and import flags, and writes the matching status in one update. Each message
 * is appended to a shared builder that becomes the result log.
 */
package kd.sys.ricc.mservice.impl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * @see kd.bos.service.upgrade.IUpgradeService
 * 升级时更新同步方案配置已有数据的初始化状态
 */

public class UpgradeSchemeConfigServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(UpgradeSchemeConfigServiceImpl.class);

    /**
     * 执行数据库升级脚本后，更新旧版数据的初始化状态
     **/
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult upgradeResult = new UpgradeResult();
        // Starts as successful; only the pre-insert failure and the update exception set it false,
        // and neither stops the method.
        upgradeResult.setSuccess(true);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("ricc同步方案配置历史数据升级开始", "UpgradeSchemeConfigServiceImpl_0", "bamp-ricc-business"));

        String sql = "SELECT FID FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        // The handler returns true when the query yields at least one row for the fixed FID.
        boolean schemeConfigFidIsExist = DB.query(DBRoute.of("sys"), sql,
                new Object[]{1384008697021203456L}, new ResultSetHandler<Boolean>() {

                    @Override
                    public Boolean handle(ResultSet rs) throws Exception {
                        return rs.next();
                    }
                });

        // With no configuration row there is nothing to migrate, so success stays true.
        if (!schemeConfigFidIsExist) {

            msg.append(ResManager.loadKDString("\n同步方案配置数据为空，不需要升级处理", "UpgradeSchemeConfigServiceImpl_7", "bamp-ricc-business"));
            upgradeResult.setLog(msg.toString());

            return upgradeResult;
        }

        String traceId = RequestContext.get().getTraceId();
        // 升级预处理，插入默认的主子任务数据
        boolean success = SqlImportUtil.excuteSqlFileByFilePath("/kd/sys/ricc/scheme/kd_1.5.0_upgrade_schemeconfig_preins.sql", DBRoute.of("sys"));
        // A failed pre-insert records the error but execution continues to the status update, and
        // success is never set back to true.
        if (!success) {

            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(
                    ResManager.loadKDString("升级同步方案配置数据,插入分录子任务数据失败，tracdid: [%s],请查询monitor日志分析详情", "UpgradeSchemeConfigServiceImpl_6", "bamp-ricc-business"),
                    traceId));
        }

        // 查询部署状态和导入任务状态
        String existSql = "SELECT fisdeployok, fisimported FROM T_RICC_SCHEMECONFIG WHERE FID = ?";
        List<Boolean> scheme = DB.query(DBRoute.of("sys"), existSql,
                new Object[]{1384008697021203456L}, new ResultSetHandler<List<Boolean>>() {

                    @Override
                    public List<Boolean> handle(ResultSet rs) throws Exception {
                        // Flags are added in the order fisdeployok, fisimported, which the index
                        // reads below rely on.
                        List<Boolean> list = null;
                        if (rs.next()) {
                            list = new ArrayList<>();
                            list.add(rs.getBoolean("fisdeployok"));
                            list.add(rs.getBoolean("fisimported"));
                        }
                        return list;
                    }
                });

        boolean isDeployOk = scheme.get(0);
        boolean isImported = scheme.get(1);

        String updateInitStatusSql = "UPDATE T_RICC_SCHEMECONFIG SET FINITSTATUS = ?;";
        String targetInitStatus;
        // Status 1 is chosen unless both flags are true. For example, deployed true and imported
        // false gives 1, while both true gives 3.
        if (!isDeployOk || !isImported) {
            // 设置为初始化未开始状态
            targetInitStatus = String.valueOf(1);
            msg.append(ResManager.loadKDString("\n同步方案配置更新：设置为初始化未开始，开始保存",
                    "UpgradeSchemeConfigServiceImpl_9", "bamp-ricc-business"));
        } else {
            // 设置为初始化完成状态
            targetInitStatus = String.valueOf(3);

            // 分录子任务状态更新
            String updateSubTaskStatusSql = "UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = '3';";
            // Concatenation sends both statements in one execute call. The single parameter binds
            // only to the FINITSTATUS placeholder, and the subtask status is a literal. Neither
            // UPDATE has a WHERE clause, so every row in both tables is changed.
            updateInitStatusSql = updateInitStatusSql.concat(updateSubTaskStatusSql);

            msg.append(ResManager.loadKDString("\n同步方案配置更新：设置为初始化完成，开始保存",
                    "UpgradeSchemeConfigServiceImpl_8", "bamp-ricc-business"));
        }

        try {
            DB.execute(DBRoute.of("sys"), updateInitStatusSql, new Object[]{targetInitStatus});

        } catch (Exception e) {

            // The exception is logged with the trace id and copied into the error info rather than
            // rethrown, so the closing log message below is still appended.
            logger.error(String.format("升级同步方案配置数据保存时失败,tracdid: [%1$s], 异常信息: [%2$s]", traceId, e.getMessage()), e);

            upgradeResult.setSuccess(false);
            upgradeResult.setErrorInfo(String.format(ResManager.loadKDString("升级同步方案配置数据保存时失败, tracdid: [%1$s],异常信息：[%2$s]",
                    "UpgradeSchemeConfigServiceImpl_4", "bamp-ricc-business"), traceId, CommonUtil.getExceptionDetailInfo(e)));
        }

        msg.append(ResManager.loadKDString("\nricc同步方案配置历史数据升级结束", "UpgradeSchemeConfigServiceImpl_10", "bamp-ricc-business"));
        upgradeResult.setLog(msg.toString());

        return upgradeResult;
    }
}
