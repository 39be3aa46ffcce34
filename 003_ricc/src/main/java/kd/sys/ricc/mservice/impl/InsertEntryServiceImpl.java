/*
 * Runs before an upgrade's SQL to move existing parameter-configuration data onto a reserved
 * record ID and to rebuild its environment entries from preset strong-control data. It returns
 * early with success when no configuration row carries that ID yet. Otherwise, inside one new
 * transaction, it rewrites the IDs and compares the stored entry count with the preset count. On a
 * mismatch it deletes the entries and inserts them again. Any exception rolls that transaction
 * back and is reported in the returned result instead of being thrown.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.sys.ricc.common.enums.ControlMode;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * @description:参数配置，保留的数据插入到分录中
 */
public class InsertEntryServiceImpl implements IUpgradeService {
    private static final Log log = LogFactory.getLog(InsertEntryServiceImpl.class);

    /**
     * The result starts as successful and is switched to failure only in the catch block; logInfo
     * collects the text put into the result log on every return path.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult configUpgradeResult;
        configUpgradeResult = new UpgradeResult();
        configUpgradeResult.setSuccess(true);
        //1.判断是否进行过参数初始化
        final String sql = "SELECT fenvrole FROM T_RICC_INITCONFIG WHERE FID = 1367275628033736704";
        // ResultSet::next turns the query into an existence check, true when at least one row has
        // the reserved FID.
        boolean isExistInitConfig = DB.query(DBRoute.of("sys"), sql, ResultSet::next);
        StringBuilder logInfo = new StringBuilder();
        if (!isExistInitConfig) {
            logInfo.append(ResManager.loadKDString("当前还未进行参数配置，无需处理，升级完成。",
                    "InsertEntryServiceImpl_1", "sys-ricc-common"));
            configUpgradeResult.setLog(logInfo.toString());
            return configUpgradeResult;
        }
        // The preset data is fetched before the transaction opens; a null or empty array skips the
        // entry rebuild, but the ID rewrites below still run.
        JSONArray jsonArray = SysParaUtil.getControlEntryPreData(ControlMode.STRONG_CONTROL.getMode());
        // requiresNew opens its own transaction, so the updates, the delete and the batch insert
        // below commit or roll back together, apart from any caller's transaction.
        try (TXHandle requiresNew = TX.requiresNew()) {
            try {
                //2.将配置初始化数据的FID更新为保留ID
                DBRoute route = DBRoute.of("sys");
                // Neither update has a WHERE clause, so every row in each table gets the reserved
                // FID, which the entry query and delete below rely on.
                String initConfigSql = "UPDATE T_RICC_INITCONFIG SET FID = 1367275628033736704;";
                DB.execute(route, initConfigSql);
                //3.将管控用户数据的FID更新为保留ID
                String controlledUsersSql = "UPDATE T_RICC_CONTROLLEDUSERS SET FID = 1367275628033736704;";
                DB.execute(route, controlledUsersSql);
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    int jsonArraySize = jsonArray.size();
                    //4.判断数据库中的管控数据条数是否和预置数据一致，不一致将预置数据重新插入到分录中
                    List<Map<String, Object>> envEntryList = this.getEnvEntryList();
                    // Only the row count is compared, not the contents. With 5 preset entries and
                    // 3 stored, the 3 are deleted and 5 are inserted. With 5 and 5, nothing
                    // changes even if the values differ.
                    if (envEntryList.size() != jsonArraySize) {
                        String upConfigTypeSql = "UPDATE T_RICC_INITCONFIG SET FCONFIGTYPE = '2';";
                        DB.execute(route, upConfigTypeSql);

                        log.info(String.format("参数配置数据库已存在数据和预置的管控数据不一致，预置数据%s条，数据库已存在数据%s条",
                                jsonArraySize, envEntryList.size()));
                        logInfo.append(String.format(ResManager.loadKDString("参数配置数据库已存在数据和预置的管控数据不一致，预置数据%1$s条，数据库已存在数据%2$s条。",
                                        "InsertEntryServiceImpl_4", "sys-ricc-common"),
                                jsonArraySize, envEntryList.size()));
                        //删除已有分录数据
                        String deleteEnvEntry = "DELETE FROM t_ricc_enventry WHERE FID = 1367275628033736704;";
                        DB.execute(route, deleteEnvEntry);
                        //对分录数据进行重新赋值
                        List<Object[]> entryList = new ArrayList<>(jsonArraySize);
                        // One new entry ID is generated per preset item, and ids[i] pairs with
                        // jsonArray item i.
                        long[] ids = DB.genLongIds("t_ricc_enventry", jsonArraySize);
                        for (int i = 0; i < jsonArraySize; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // The array order must match the column list of the INSERT below (FID,
                            // download, upload, entry ID, remote sync and so on); reordering
                            // either side shifts values into the wrong columns. A missing JSON key
                            // yields null for its column.
                            entryList.add(new Object[]{
                                    1367275628033736704L,
                                    jsonObject.getInteger("candownloadpacket"),
                                    jsonObject.getInteger("canuploadpacket"),
                                    ids[i],
                                    jsonObject.getInteger("canremotesync"),
                                    jsonObject.getInteger("canaddpacket"),
                                    jsonObject.getInteger("canmetapack"),
                                    jsonObject.getInteger("cancreatepacket"),
                                    jsonObject.getString("uploadpacketstatus"),
                                    jsonObject.getString("envtyperemark"),
                                    jsonObject.getInteger("canonekeypack"),
                                    jsonObject.getInteger("seq"),
                                    jsonObject.getString("envtypeinfo"),
                                    jsonObject.getString("changepermtype")
                            });
                        }
                        String enventrySql = "INSERT INTO T_RICC_ENVENTRY(" +
                                "FID," +
                                "FCANDOWNLOADPACKET," +
                                "FCANUPLOADPACKET," +
                                "FENTRYID," +
                                "FCANREMOTESYNC," +
                                "FCANADDPACKET," +
                                "FCANMETAPACK," +
                                "FCANCREATEPACKET," +
                                "FUPLOADPACKETSTATUS," +
                                "FENVTYPEREMARK," +
                                "FCANONEKEYPACK," +
                                "FSEQ," +
                                "FENVTYPEINFO," +
                                "FCHANGEPERMTYPE" +
                                ")VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                        // All preset rows are written in one batch inside the same transaction as
                        // the delete above.
                        DB.executeBatch(route, enventrySql, entryList);
                    }
                }
            } catch (Exception e) {
                log.error("参数配置升级失败：", e);
                // Marking rollback also undoes the ID rewrites and the delete, so a failed insert
                // does not leave the entries emptied; logInfo keeps any mismatch note already
                // written.
                requiresNew.markRollback();
                configUpgradeResult.setSuccess(false);
                configUpgradeResult.setLog(logInfo.toString());
                configUpgradeResult.setErrorInfo(
                        String.format(ResManager.loadKDString("参数配置升级失败：%s",
                                        "InsertEntryServiceImpl_2", "sys-ricc-common"),
                                CommonUtil.getExceptionDetailInfo(e)));
                return configUpgradeResult;
            }
        }
        logInfo.append(ResManager.loadKDString("参数配置历史数据升级成功！",
                "InsertEntryServiceImpl_3", "sys-ricc-common"));
        configUpgradeResult.setLog(logInfo.toString());
        return configUpgradeResult;
    }

    /**
     * Reads the stored entries under the reserved FID into maps keyed "id" and "fentryid"; the
     * upgrade above uses only the list size, and no rows give an empty list.
     */
    public static List<Map<String, Object>> getEnvEntryList() {
        String sql = "SELECT fid,fentryid FROM t_ricc_enventry WHERE FID = 1367275628033736704;";
        return DB.query(DBRoute.of("sys"), sql,
                new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<>(10);
                        while (rs.next()) {
                            Map<String, Object> item = new LinkedHashMap<>(16);
                            item.put("id", rs.getObject("fid"));
                            item.put("fentryid", rs.getObject("fentryid"));
                            list.add(item);
                        }
                        return list;
                    }
                });
    }
}
