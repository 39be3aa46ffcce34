/*
 * Runs as an upgrade hook after the upgrade SQL has executed. It rewrites the form references
 * stored in t_ricc_configitems from a form number to that form's id taken from t_meta_formdesign.
 * The "page" column is processed first, then "rightpage", and both append per-form and summary
 * lines to one log builder that is returned in the UpgradeResult.
 */
package kd.sys.ricc.common.api.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 将配置项中的各个表单的编码从老编码更换为新的唯一id
 */
public class UpgradeConfigItemServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(UpgradeConfigItemServiceImpl.class);
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // Success is set up front and never changed, so failed row updates show only in the log
        // text and counts.
        upgradeResult.setSuccess(true);
        StringBuilder info = new StringBuilder();
        info.append(ResManager.loadKDString("ricc基础配置项页面基础资料修改开始", "UpgradeConfigItemServiceImpl_0", "sys-ricc-common", new Object[0]));
        // 升级基础资料的id值为新的
        updatePageField("page",info);
        updatePageField("rightpage",info);
        logger.info("ricc基础配置项页面基础资料修改结束");
        info.append(ResManager.loadKDString("ricc基础配置项页面基础资料修改结束", "UpgradeConfigItemServiceImpl_1", "sys-ricc-common", new Object[0]));
        upgradeResult.setLog(info.toString());
        return upgradeResult;
    }

    /**
     * 将原有的表单唯一标识修改为新的唯一id
     * @param fieldKey 实际表的字段key
     * @param info 升级日志信息
     */
    private void updatePageField(String fieldKey,StringBuilder info) {
        // 查询配置项中已配置的表单标识
        StringBuilder riccConfigItemsSql = new StringBuilder("select ");
        // The column name is built by prefixing "f", so "page" becomes "fpage"; fieldKey is
        // concatenated into the SQL, and only the two constant keys are passed in.
        String dbField = "f"+fieldKey;
        riccConfigItemsSql.append(dbField).append(" from t_ricc_configitems");
        // Collects the column value of every config row, so duplicates and nulls stay in the list.
        List<String> numberList = DB.query(DBRoute.of("sys"), riccConfigItemsSql.toString(), new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getString(dbField));
                }
                return list;
            }
        });
        int numberListLength = numberList.size();
        // With no config rows, nothing is queried or updated, which also avoids building an empty
        // "in ()" clause.
        if (numberListLength > 0) {
            StringBuilder numbers = new StringBuilder();
            // Adds one placeholder per value and then drops the trailing comma; for example, three
            // values give "?,?,?".
            for (int i = 0; i<numberListLength; i++) {
                numbers.append("?,");
            }
            numbers = numbers.deleteCharAt(numbers.length()-1);
            String sql = "select fid,fnumber from t_meta_formdesign where fnumber in (" + numbers + ")";
            // Values that match no form number produce no row, so those config entries keep their
            // old value.
            List<Map<String, Object>> bosFormmetas = DB.query(DBRoute.meta, sql, numberList.toArray(), new ResultSetHandler<List<Map<String, Object>>>() {
                @Override
                public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> map = new HashMap<>(2);
                        map.put("id", rs.getString("fid"));
                        map.put("number", rs.getString("fnumber"));
                        list.add(map);
                    }
                    return list;
                }
            });
            // Each matched form issues one update that rewrites every config row holding its old
            // number. Duplicate numbers in the list still return one form row, so each form is
            // updated only once.
            int success = 0;
            int total = bosFormmetas.size();
            for (int i = 0; i < total; i++) {
                String oldId = (String) bosFormmetas.get(i).get("number");
                String newId = (String) bosFormmetas.get(i).get("id");
                StringBuilder sb = new StringBuilder("update t_ricc_configitems");
                sb.append(" set ").append("f").append(fieldKey).append("=?");
                sb.append(" where ").append("f").append(fieldKey).append("=?");
                boolean res = DB.execute(DBRoute.of("sys"), sb.toString(), new Object[]{newId, oldId});
                info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s修改 原key值：%2$s，新key值：%3$s, 修改结果：%4$s \n", "UpgradeConfigItemServiceImpl_6", "sys-ricc-common", new Object[0]), fieldKey, oldId, newId, res));
                if (res) {
                    success ++;
                }
            }
            // The total counts matched forms, not config rows; for example, 5 rows that share 2
            // form numbers report a total of 2.
            info.append(String.format(ResManager.loadKDString("ricc基础配置项页面基础资料key：%1$s修改 总配置数：%2$s，成功配置数：%3$s \n", "UpgradeConfigItemServiceImpl_7", "sys-ricc-common", new Object[0]), fieldKey, total, success));
        }
    }
}
