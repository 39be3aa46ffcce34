/*
 * Runs a SQL script, taken from a classpath resource or given as a string, in its own transaction.
 * excuteSqlFileByFilePath reads the resource with readAllFileLines, turns any read error into a
 * RiccBizException after logging it, then hands the text to executeSql, which reports a failed run
 * by returning false instead of throwing.
 */
package kd.sys.ricc.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.exception.RiccBizException;

/**
 * sql 执行脚本
 */
public class SqlImportUtil {

    private static final Log log = LogFactory.getLog(SqlImportUtil.class);

    private SqlImportUtil() {
    }

    /**
     * 执行sql脚本
     * @param filePath sql脚本路径
     * @param dbRoute kd.bos.db.DBRoute
     */
    public static boolean excuteSqlFileByFilePath(String filePath, DBRoute dbRoute) {
        String sqlStr;
        try {
            // A missing resource gives a null stream, the reader constructor then throws, and that
            // failure is caught below.
            sqlStr = readAllFileLines(filePath);
        } catch (Exception e) {
            log.info("SqlImportUtil.excuteSqlFileByFilePath执行异常:" + CommonUtil.getExceptionDetailInfo(e));
            throw new RiccBizException(ResManager.loadKDString("SqlImportUtil.excuteSqlFileByFilePath执行异常，请检查后台日志。","SqlImportUtil_0", "sys-ricc-common",new Object[0]));
        }
        return executeSql(dbRoute, sqlStr);
    }

    /**
     * 读取文件内容
     * @return 文件内容
     */
    public static String readAllFileLines(String filePath) throws IOException {
        StringBuilder content = new StringBuilder();
        // Class.getResourceAsStream resolves a path without a leading slash relative to this
        // class's package, so script paths are normally given from the root with "/".
        try (InputStream inputStream = SqlImportUtil.class.getResourceAsStream(filePath);
             InputStreamReader inReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inReader)) {
            String tempStr;
            while((tempStr = reader.readLine()) != null){
                // Line breaks are kept, so a "--" comment ends at its line and tokens stay separate.
                content.append(tempStr).append('\n');
            }
        }
        return content.toString();
    }

    /**
     * 执行 sql 脚本
     * @param dbRoute 数据库路由
     * @param sqlStr 脚本内容
     */
    public static boolean executeSql(DBRoute dbRoute, String sqlStr) {
        boolean success = false;
        // The script runs in a new transaction, separate from any transaction the caller holds.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // The whole text goes to the database in a single execute call, not split into
                // statements.
                DB.execute(dbRoute, sqlStr);
                success = true;
            } catch (Exception ex) {
                log.error("sql执行失败："+ex.getMessage(), ex);
                // The error is logged and the transaction is marked for rollback when the handle
                // closes; the caller only sees false.
                handle.markRollback();
            }
        }
        return success;
    }
}
