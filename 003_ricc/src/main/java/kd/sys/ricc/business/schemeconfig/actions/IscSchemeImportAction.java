/*
 * Imports the bundled integration schemes from a zip resource, one file entry per call to the
 * integration resource import service. isOver counts existing "RICC" data copy triggers plus
 * service flows against the expected total of 131, so a complete import is not repeated. During
 * doAction the message and progress are rewritten every fifth imported file and pushed with
 * updateActionData. Any exception stops the import with status 4; success resets the message and
 * sets status 3 and progress 70.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.common.util.CommonUtil;

/**
 * @description 导入集成方案
 */
public class IscSchemeImportAction extends AbstractIscInitAction {

    private static final String SCHEMEFILEPATH = "/kd/sys/ricc/scheme/ricc_scheme.zip";
    /**
     * Expected combined count of triggers and service flows, and the denominator for progress.
     */
    private static final int TOTAL = 131;

    public IscSchemeImportAction() {
        setId(1553603468705404928L);
        setName(ResManager.loadKDString("集成方案导入", "IscSchemeImportAction_0", "bamp-ricc-business"));
    }

    @Override
    public boolean isOver() {
        QFilter[] riccSchemeFilter = new QFilter("number", "like", "RICC%").toArray();
        List<Object> schemeCount = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger",
                riccSchemeFilter, null, -1);
        List<Object> flowCount = QueryServiceHelper.queryPrimaryKeys("isc_service_flow",
                riccSchemeFilter, null, -1);
        // Triggers and flows are summed, so a shortfall in one kind can be offset by the other;
        // any total below 131 means the import runs again.
        if (schemeCount.size() + flowCount.size() < TOTAL) {
            return false;
        }
        getMsg().append(ResManager.loadKDString("集成方案已全部导入", "IscSchemeImportAction_1",
                "bamp-ricc-business"));
        this.setProgress(70);
        return true;
    }

    @Override
    public void doAction() {
        this.getMsg().append(ResManager.loadKDString("方案导入开始,总数:131", "IscSchemeImportAction_2",
                "bamp-ricc-business"));

        URL url = this.getClass().getResource(SCHEMEFILEPATH);
        if (url == null) {
            this.setStatus(4);
            this.getMsg().append(ResManager.loadKDString("找不到指定的集成方案预置文件", "IscSchemeImportAction_3",
                    "bamp-ricc-business"));
            return;
        }
        try {
            try (InputStream in = IscSchemeImportAction.class.getResourceAsStream(SCHEMEFILEPATH);
                 ZipInputStream inputStream = new ZipInputStream(in, Charset.forName("GBK"))) {
                String name = "";
                // The count of files imported so far.
                int count = 0;
                ZipEntry nextEntry = inputStream.getNextEntry();
                while (nextEntry != null) {
                    name = nextEntry.getName();
                    // Directory entries end with "/" and carry no content, so nothing is imported
                    // for them and count is unchanged.
                    if (name.endsWith("/")) {
                        //跳过文件夹
                    } else {
                        // Reads only the current entry's bytes, since the zip stream stops at the
                        // end of each entry.
                        String str = CommonUtil.inputStreamToString(inputStream);
                        DispatchServiceHelper.invokeBizService("isc", "iscb",
                                "IscResourceService", "importResourceWithPattern",
                                new Object[]{str, Boolean.TRUE});
                        count++;
                    }
                    // Called for directories as well, so a directory met while count is a multiple
                    // of five repeats the same update, including an update to 0 before any file.
                    updateImportProgress(count);
                    inputStream.closeEntry();
                    nextEntry = inputStream.getNextEntry();
                }
            }
        } catch (Exception e) {
            this.setStatus(4);
            this.getMsg().append(String.format(ResManager.loadKDString("集成方案导入发生异常:%s",
                    "IscSchemeImportAction_4", "bamp-ricc-business"), CommonUtil.getExceptionDetailInfo(e)));
            return;
        }

        // Clears the running progress text so the final message replaces it.
        this.getMsg().delete(0, this.getMsg().length());
        this.getMsg().append(ResManager.loadKDString("方案总数131，已导入完成",
                "IscSchemeImportAction_5", "bamp-ricc-business"));

        this.setStatus(3);
        this.setProgress(70);

    }

    private void updateImportProgress(int count) {
        final int flag = 5;
        // Progress is reported only on every fifth imported file, which limits calls to
        // updateActionData.
        if (count % flag != 0) {
            return;
        }
        this.getMsg().delete(0, this.getMsg().length());
        this.getMsg().append(String.format(ResManager.loadKDString("方案总数：%1$s，已导入 %2$s",
                "IscSchemeImportAction_6", "bamp-ricc-business"), TOTAL, count));
        // Multiplying before dividing keeps integer precision; for example count 65 gives 70 * 65
        // / 131 = 4550 / 131 = 34, whereas 65 / 131 first would give 0.
        this.setProgress(70 * count / TOTAL);
        this.updateActionData();
    }
}
