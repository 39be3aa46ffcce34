/*
 * Creates or refreshes the two integration connection records and wires them to two preset
 * integration data sources. doAction loads the fixed scheme configuration record and builds the
 * "ierp" link from its connection fields. It then loads or creates the "self" link and loads the
 * two data sources, importing them from a bundled resource file when none exist. Both links are
 * saved in one operation. Only after that succeeds are the data sources pointed at the links, with
 * the direction chosen by the configuration's currenttype, and then saved.
 */
package kd.sys.ricc.business.schemeconfig.actions;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schemeconfig.AbstractIscInitAction;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * @description 生成或更新集成连接
 */
public class CreateIscLinkAction extends AbstractIscInitAction {

    private static final String CURRENT_TYPE = "currenttype";
    private static final String SERVER_IP = "server_ip";
    private static final String SERVER_PORT = "server_port";
    /**
     * Entity name shared by both connection records, the "ierp" link with id 1437037436273191936
     * and the "self" link with id 1533952130870752256.
     */
    private static final String ISC_IERP_LINK = "isc_database_link";
    private static final String SRC = "src";
    private static final String ISC_RESOURCE_PATH = "/kd/sys/ricc/datasource/ricc_isc_data_source_A298.dts";
    /**
     * Primary keys of the two preset data source records; saveIscDataSource tells them apart by
     * comparing against TAR_DC_ID only.
     */
    private static final long TAR_DC_ID = 1262271600149923840L;
    private static final long SRC_DC_ID = 1262273189019387904L;
    private static final String DBLINK_ID = "dblink_id";

    public CreateIscLinkAction() {
        setId(1553603468705404932L);
        setName(ResManager.loadKDString("生成集成连接", "CreateIscLinkAction_0", "bamp-ricc-business"));
    }

    @Override
    public void doAction() {
        // Every connection value written to the ierp link, and the currenttype used for wiring,
        // comes from this one scheme configuration record.
        DynamicObject schemeConfig = BusinessDataServiceHelper.loadSingle(
                1384008697021203456L, "ricc_schemeconfig");

        DynamicObject iscLink = updateOrGenIscLinkObj(schemeConfig);
        // This link is only created when missing; an existing self link is returned as loaded,
        // with no fields changed.
        DynamicObject iscSelfLink = getOrGenSelfLink();

        //importResource
        DynamicObject[] iscDataSources = getOrImportIscDataSource();
        //保存集成连接
        if (iscDataSources.length <= 1) {
            //未生成集成数据源object
            this.setStatus(4);
            // Reached when fewer than two data source records were found, so neither link nor data
            // source is saved.
            this.getMsg().append(ResManager.loadKDString("保存集成云数据源失败，请重试或查看执行详情", "CreateIscLinkAction_1",
                    "bamp-ricc-business"));
            return;
        }
        // Both links are saved together because the data sources saved afterwards reference their
        // ids through dblink_id.
        OperationResult result = SaveServiceHelper.saveOperate(ISC_IERP_LINK, new DynamicObject[]{iscLink, iscSelfLink}, OperateOption.create());
        if (result.isSuccess()) {
            saveIscDataSource(schemeConfig, iscDataSources);
            this.setStatus(3);
            this.getMsg().append(ResManager.loadKDString("集成连接创建成功", "CreateIscLinkAction_6",
                    "sys-ricc-business", new Object[]{}));
            this.setProgress(5);
        } else {
            this.setStatus(4);
            this.getMsg().append(ResManager.loadKDString("保存集成云连接配置失败，", "CreateIscLinkAction_2",
                    "bamp-ricc-business")).append(result.getMessage())
                    .append(result.getValidateResult())
                    .append(result.getAllErrorOrValidateInfo());
        }
    }

    /**
     * Returns the ierp link, unsaved, with its connection fields taken from the scheme
     * configuration.
     */
    private DynamicObject updateOrGenIscLinkObj(DynamicObject schemeConfig) {
        DynamicObject iscLink;
        // Identity fields (number, type, app, enable, isv, status) are set only on a new record;
        // the fields below are overwritten on every run, so configuration edits reach an existing
        // link.
        boolean exists = QueryServiceHelper.exists(ISC_IERP_LINK, 1437037436273191936L);
        if (!exists) {
            iscLink = BusinessDataServiceHelper.newDynamicObject(ISC_IERP_LINK);
            iscLink.set("id", 1437037436273191936L);
            iscLink.set("number", "ricc_ierp_link");
            iscLink.set("name", "ricc_ierp_link");
            iscLink.set("database_type", "ierp");
            iscLink.set("appid", "ricc");
            iscLink.set("enable", "1");
            iscLink.set("isv", getPreRiccIsv());
            iscLink.set("status", "C");
        } else {
            iscLink = BusinessDataServiceHelper.loadSingle(1437037436273191936L, ISC_IERP_LINK);
        }
        iscLink.set("server_ip", schemeConfig.getString(SERVER_IP));
        iscLink.set("server_port", schemeConfig.get(SERVER_PORT));
        iscLink.set("appsecret_new", schemeConfig.get("appsecret"));
        iscLink.set("account", schemeConfig.get("account"));
        iscLink.set("tenant", schemeConfig.get("tenant"));
        iscLink.set("web_app", schemeConfig.get("webapp"));
        iscLink.set("http_protocal", schemeConfig.get("httpprotocal"));
        iscLink.set("user", schemeConfig.get("user"));
        iscLink.set("newpwd", schemeConfig.get("userpwd"));
        iscLink.set("icid", "zh_CN");
        iscLink.set("ierp_proxy_user", schemeConfig.getDynamicObject("ierpproxyuser"));
        return iscLink;
    }

    /**
     * Loads the two preset data sources by id. The import runs only when neither exists, so if
     * exactly one is present nothing is imported and doAction stops on its length check.
     */
    private DynamicObject[] getOrImportIscDataSource() {
        //importResource
        MainEntityType entityIscDataSource = EntityMetadataCache.getDataEntityType("isc_data_source");

        DynamicObject[] iscDataSources = BusinessDataServiceHelper.load(new Object[]{TAR_DC_ID, SRC_DC_ID}, entityIscDataSource);
        if (iscDataSources.length <= 0) {
            String str = loadIscResource(ISC_RESOURCE_PATH);
            //导入服务
            DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern", new Object[]{str, true});
            // Reloads after the import so that the records it created come back with their ids.
            iscDataSources = BusinessDataServiceHelper.load(new Object[]{TAR_DC_ID, SRC_DC_ID}, entityIscDataSource);
        }
        return iscDataSources;
    }

    private String loadIscResource(String path) {
        // The URL is checked first so that a missing resource gives its own error rather than a
        // null stream.
        URL url = this.getClass().getResource(path);
        if (null == url) {
            throw new RiccBizException(ResManager.loadKDString("找不到指定的集成数据源预置文件", "CreateIscLinkAction_3",
                    "bamp-ricc-business"));
        }
        String str = null;
        try {
            // The stream is closed by try-with-resources; an IOException while reading is rethrown
            // as a RiccBizException carrying the detail text.
            try (InputStream in = this.getClass().getResourceAsStream(path)) {
                str = CommonUtil.inputStreamToString(in);
            }
        } catch (IOException e) {
            throw new RiccBizException(String.format(ResManager.loadKDString("读取预置的集成云数据源发生异常：%s",
                    "CreateIscLinkAction_4", "bamp-ricc-business"), CommonUtil.getExceptionDetailInfo(e)));
        }
        return str;
    }

    private DynamicObject getOrGenSelfLink() {
        // Looked up by a filter on the fixed id, so a missing record yields null rather than an
        // error.
        DynamicObject selfLink = BusinessDataServiceHelper.loadSingle(ISC_IERP_LINK,
                new QFilter("id", "=", 1533952130870752256L).toArray());
        if (selfLink == null) {
            selfLink = BusinessDataServiceHelper.newDynamicObject(ISC_IERP_LINK);
            selfLink.set("id", 1533952130870752256L);
            selfLink.set("number", SysParaUtil.getPreIscSelfLinkName());
            selfLink.set("name", new LocaleString("zh_CN", SysParaUtil.getPreIscSelfLinkName()));
            selfLink.set("database_type", "self");
            selfLink.set("isv", getPreRiccIsv());
        }
        return selfLink;
    }

    /**
     * Points each data source at one of the two links, stamps the isv value and saves them.
     */
    private void saveIscDataSource(DynamicObject schemeConfig, DynamicObject[] iscDataSources) {
        String currentType = schemeConfig.getString(CURRENT_TYPE);
        // With currenttype "src", the record whose id equals TAR_DC_ID gets the self link and the
        // other gets the ierp link; any other value, including null, swaps them.
        if (SRC.equals(currentType)) {
            for (DynamicObject dc : iscDataSources) {
                if (String.valueOf(TAR_DC_ID).equals(dc.getString("id"))) {
                    dc.set(DBLINK_ID, 1533952130870752256L);
                } else {
                    dc.set(DBLINK_ID, 1437037436273191936L);
                }
            }
        } else {
            for (DynamicObject dc : iscDataSources) {
                if (String.valueOf(TAR_DC_ID).equals(dc.getString("id"))) {
                    dc.set(DBLINK_ID, 1437037436273191936L);
                } else {
                    dc.set(DBLINK_ID, 1533952130870752256L);
                }
            }
        }
        // The isv value is set on every data source regardless of currenttype.
        for (DynamicObject dc : iscDataSources) {
            dc.set("isv", getPreRiccIsv());
        }
        SaveServiceHelper.save(iscDataSources);
    }

    /**
     * Returns the localized isv text that is stored on the links and data sources created or
     * updated here.
     */
    private static String getPreRiccIsv() {
        return ResManager.loadKDString("kingdee.实施配置中心", "CreateIscLinkAction_5", "bamp-ricc-business");
    }
}
