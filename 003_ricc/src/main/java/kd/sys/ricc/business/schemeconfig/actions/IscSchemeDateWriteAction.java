/*
 * Runs a bundled SQL file against the system database route to fill scheme entries on preset base
 * data items. isOver counts the existing scheme entry rows first, so the step is skipped once
 * enough rows are present. doAction sets status 4 with a message when the SQL run fails, and
 * status 3 with progress 5 when it succeeds.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.common.util.SqlImportUtil;

/**
 * @description 执行预置SQL，更新基础数据中心清单（ispreset=1）的方案分录
 */
public class IscSchemeDateWriteAction extends AbstractIscInitAction {

    /**
     * Number of scheme entry rows, summed over all preset items, at which the update counts as
     * done.
     */
    private static final int SCHEME_ENTRY_COUNT = 98;
    private static final String BASEDATA_ITEM_ENTRY_PREINS_DELETE_SQL = "/kd/sys/ricc/scheme/kd_1.5.28_scheme_basedata_item_entry_preins.sql";

    public IscSchemeDateWriteAction() {
        setId(1553603468705404931L);
        setName(ResManager.loadKDString("基础数据中心清单方案列表更新", "IscSchemeDateWriteAction_0",
                "bamp-ricc-business"));
    }

    @Override
    public boolean isOver() {
        // Only items flagged ispreset are counted; entry rows on other items do not count toward
        // the total.
        QFilter presetFilter = new QFilter("ispreset", "=", true);
        DynamicObject[] baseDataItems = BusinessDataServiceHelper.load("ricc_basedata_item",
                "ispreset, ricc_schemeentry,ricc_schemeentry.scheme", presetFilter.toArray());
        int count = 0;
        for (DynamicObject item : baseDataItems) {
            int schemeCount = item.getDynamicObjectCollection("ricc_schemeentry").size();
            count += schemeCount;
        }
        // Example: two preset items holding 60 and 38 scheme entries sum to 98, which reaches the
        // threshold, so the step reports done and sets progress 5.
        boolean isOver = count >= SCHEME_ENTRY_COUNT;
        if (isOver) {
            getMsg().append(ResManager.loadKDString("基础数据中心列表已全部更新", "IscSchemeDateWriteAction_2",
                    "sys-ricc-business"));
            this.setProgress(5);
        }
        return isOver;
    }

    @Override
    public void doAction() {
        // The file is executed as a whole; the returned flag is the only check made on the result.
        boolean success = SqlImportUtil.excuteSqlFileByFilePath(BASEDATA_ITEM_ENTRY_PREINS_DELETE_SQL, SYS_DB_ROUTE);
        if (!success) {
            this.setStatus(4);
            this.getMsg().append(ResManager.loadKDString("数据导入执行失败，请重试，或者联系管理员检查monitor分析数据执行日志",
                    "IscSchemeDateWriteAction_1", "bamp-ricc-business"));
            return;
        }
        this.setStatus(3);
        this.getMsg().append(ResManager.loadKDString("基础数据中心列表已全部更新", "IscSchemeDateWriteAction_2",
                "sys-ricc-business"));
        this.setProgress(5);
    }
}
