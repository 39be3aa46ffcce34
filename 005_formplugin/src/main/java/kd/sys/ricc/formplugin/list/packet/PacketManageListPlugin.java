/*
 * Drives the transfer-packet list page: it enables toolbar buttons from environment parameters and
 * reacts once an operation has run. Upload opens a modal form. Download writes each packet's
 * sub-packet files and a JSON description into a temp folder, zips it and sends it to the browser.
 * Sync and create-transfer check every selected packet, then open a progress or transfer form with
 * the selected rows. Return-packet adds the caller's selected data to one chosen packet, either
 * directly or through a background progress form. Close callbacks refresh the list or open the
 * transfer-task list, and a page-cache flag keeps the permission-filter tip to one showing per
 * page.
 */
package kd.sys.ricc.formplugin.list.packet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.datapacket.SubDataPacketDispatch;
import kd.sys.ricc.common.datapacket.model.SdpOutputParams;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.MD5Util;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * @describe： 传输包管理-列表模式
 */
public class PacketManageListPlugin extends AbstractRiccListPlugin {

    /**
     * Field key of the source data center. It is also a control key enabled by the upload check, a
     * column hidden in F7 mode, and a key in the exported JSON map.
     */
    public static final String SRC_DATA_CENTER = "srcdatacenter";

    /**
     * Used in subPacket to record voided sub-packets that are left out of a download.
     */
    private static Log log = LogFactory.getLog(PacketManageListPlugin.class);

    /**
     * Resource project name passed to ResManager.loadKDString for every localized message in this
     * class.
     */
    private static final String KD_SYS_FORMPLUGIN = "sys-ricc-formplugin";

    //新增
    private static final String BT_NEW = "tblnew";

    //复制
    private static final String BT_COPY = "tblcopy";

    //同步
    private static final String BT_SYNC = "tblsync";

    //上传
    private static final String BT_UPLOAD = "tblupload";

    //下载
    private static final String BT_DOWNLOAD = "tbldownload";

    //查看日志
    private static final String BT_VIEWLOGS = "tblviewlogs";

    //同步
    private static final String OP_SYNC = "sync";
    /**
     * Operation keys compared against getOperateKey in afterDoOperation; each key leads to its own
     * branch.
     */
    private static final String OP_UPLOAD = "upload";
    private static final String OP_DOWNLOAD = "download";
    private static final String OP_VIEWLOGS = "viewlogs";//查看日志
    private static final String OP_RETURNPACKET = "returnpacket";//返回传输包
    private static final String OP_CREATETRANSFER = "createtransfer";//创建传输任务

    /**
     * Action ids given to CloseCallBack, so closedCallBack can tell which modal form has closed.
     */
    private static final String ACTION_UPLOAD = "action_upload";
    private static final String ACTION_SYNC = "sync_packet";
    private static final String ACTION_CREATETRANSFER = "action_createtransfer";

    /**
     * Compared in billClosedCallBack with the class name of the close callback, to pick out bill
     * forms opened by the new operation.
     */
    public static final String OPERATE_NEW = "kd.bos.form.operate.New";

    /**
     * Serves two roles: a custom-parameter key holding the expected packet count, and a page-cache
     * key marking that the filter tip was already shown.
     */
    private static final String PACKET_COUNT = "packetCount";
    //分录状态
    private static final String PACKET_ENTRY_STATUS= "entrystatus";

    /**
     * Copies the list's own dataPacketOpenFrom parameter onto every bill form opened from the
     * list, so the bill form learns the same entry point; the value passes through as is, even
     * when the list got none.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 传递传输包的打开来源
    	e.getParameter().setCustomParam("dataPacketOpenFrom",getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom"));
    }

    /**
     * Runs the role-based button enablement once the page data exists.
     */
    public void afterCreateNewData(EventObject e) {
        this.hideBtBaseOnRole();
    }

    private void hideBtBaseOnRole(){
        // 根据环境参数控制按钮是否可用
        this.getView().setEnable(SysParaUtil.canUploadPacket(), new String[]{BT_VIEWLOGS,BT_SYNC,BT_UPLOAD,SRC_DATA_CENTER,"syncstate"});
        this.getView().setEnable(SysParaUtil.canDownLoadPacket(), new String[]{BT_DOWNLOAD});
        this.getView().setEnable(SysParaUtil.canCreatePacket(), new String[]{BT_NEW,BT_COPY});
    }

    /**
     * Each branch matches one operation key. A failed check shows a notification and returns
     * before any follow-up form is opened.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        if (OP_UPLOAD.equals(operationKey)) {
            // The upload form's result comes back in closedCallBack under ACTION_UPLOAD.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_packageupload");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_UPLOAD));
            this.getView().showForm(formShowParameter);
        }
        // 下载传输包
        if (StringUtils.equals(OP_DOWNLOAD, operationKey)) {
            doDownLoad();
        }
        if (StringUtils.equals(OP_SYNC, operationKey)) {
            // Reloads the selected packets with their entry rows, so the checks below use stored
            // values and not the list row values.
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            DynamicObject[] packets = getSelectedPackets(listSelectedRows);
            // Holds one key per packet, "syn" plus the packet number (number P001 gives synP001).
            // The progress form receives them under RICC_ONCE_KEY.
            Set<String> taskKeySet = new HashSet<>(listSelectedRows.size());
            for (int i = 0; i < packets.length; i++) {
                DynamicObject onePacket = packets[i];
				DynamicObjectCollection subDataPackets = onePacket
						.getDynamicObjectCollection("subdatapacket");
				int subPacketCount = subDataPackets.size();
				int failSubPacket = 0;
                // Counts entries with entrystatus "1", which the message calls voided. Three
                // entries all with status 1 give 3 <= 3 and block the sync; a packet with no
                // entries gives 0 <= 0 and is blocked too.
                for (DynamicObject subDataPacket : subDataPackets) {
                    String entryStatus = (String) subDataPacket.get(PACKET_ENTRY_STATUS);
                    if(StringUtils.equals("1",entryStatus)){
                        failSubPacket++;
                    }
                }
                if(subPacketCount <= failSubPacket){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("[%s]传输包内子传输包已全部作废，无法进行同步","PacketManageListPlugin_9",KD_SYS_FORMPLUGIN,new Object[0]),onePacket.get("number")));
                    return;
                }
                String billType = onePacket.getString("packettype");
                // In a production environment a packet whose type is the metadata type is refused.
                if(EnvTypeHelper.isProductEnv() && DataPacketTypeEnum.METADATA.getVal().equals(billType)){
                    String errorMsg = ResManager.loadKDString("为保证环境稳定，生产环境暂不允许编辑元数据", "PacketManageListPlugin_0", KD_SYS_FORMPLUGIN,new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                String status =onePacket.getString("status");
                // SysParaUtil decides from the packet status; the message says that only audited
                // packets may sync when the restriction is on.
                if(!SysParaUtil.canSyncPacketStatus(status)){
                    this.getView().showTipNotification(ResManager.loadKDString("当前环境对同步传输包的状态做了限制，只能同步审核状态的传输包，如需同步，请审核传输包或者到实施配置中心【基础设置】->【参数设置】修改环境管控配置，修改传输包状态限制。","PacketManageListPlugin_1",KD_SYS_FORMPLUGIN,new Object[0]));
                    return;
                }
                String enable = onePacket.getString("enable");
                // Only an enable value of "1" lets the packet through; any other value stops the
                // whole sync.
                if(!"1".equalsIgnoreCase(enable)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法进行同步操作！","PacketManageListPlugin_2",KD_SYS_FORMPLUGIN,new Object[0]),onePacket.get("number"),onePacket.get("name")));
                    return;
                }

                String taskKey = "syn" + onePacket.get("number");
                // A task already registered under the same key means a sync of this packet is
                // running, so a second one is not started.
                if(TaskSerailHelper.taskExist(taskKey)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已经在执行同步了，请检查后台任务查看详情或等待任务结束","PacketManageListPlugin_3",KD_SYS_FORMPLUGIN,new Object[0]),onePacket.get("number"),onePacket.get("name")));
                    return;
                }
                taskKeySet.add(taskKey);
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_syncdataprogress");
            // The progress form gets the serialized selection and this list's page id, so it can
            // load the same rows and refer back to this page.
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            formShowParameter.setCustomParam("pageId", this.getView().getPageId());
            formShowParameter.setCustomParam(TaskSerailHelper.RICC_ONCE_KEY,taskKeySet);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_SYNC));
            this.getView().showForm(formShowParameter);
        }

        if (StringUtils.equals(OP_RETURNPACKET, operationKey)) {
            this.checkAndDoPacket();
        }
        if(StringUtils.equals(OP_VIEWLOGS, operationKey)){
            this.viewLogs();
        }
        if(StringUtils.equals(OP_CREATETRANSFER, operationKey)){
            // Checks a specific permission on the ricc_transfertask entity for the current user
            // before any packet is loaded.
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            boolean hasPerm = permissionService.hasSpecificPerm(RequestContext.get().getCurrUserId(), "ricc","ricc_transfertask","47156aff000000ac");
            if(!hasPerm){
                this.getView().showErrorNotification(ResManager.loadKDString("无“在线传输任务”的“新增”权限，请联系管理员。","PacketManageListPlugin_4",KD_SYS_FORMPLUGIN,new Object[0]));
                return;
            }
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            DynamicObject[] packets = getSelectedPackets(listSelectedRows);
            for (DynamicObject onepacket : packets){
                // subpacketcount of zero or less stops the operation; this tip stays for 10000 ms.
                int subpacketNum = onepacket.getInt("subpacketcount");
                if(subpacketNum <= 0 ){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>不存在子传输包,无法进行传输,请先添加子数据包!","PacketManageListPlugin_5",KD_SYS_FORMPLUGIN,new Object[0]),onepacket.get("number"),onepacket.get("name")),10000);
                    return;
                }
                String enable = onepacket.getString("enable");
                if(!"1".equalsIgnoreCase(enable)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，无法创建传输任务！","PacketManageListPlugin_6",KD_SYS_FORMPLUGIN,new Object[0]),onepacket.get("number"),onepacket.get("name")));
                    return;
                }
            }


            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_fasttransfer");
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            // transfertype carries the operation key itself, i.e. "createtransfer".
            formShowParameter.setCustomParam("transfertype", operationKey);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_CREATETRANSFER));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Compares the size of the page being packaged with the packetCount parameter given by the
        // opener. Fewer rows means permissions filtered some out. With packetCount 20 and 15 rows
        // and an empty cache, the tip shows and the flag "1" is stored; later loads of the same
        // page see the flag and stay silent.
        super.beforePackageData(e);
        DynamicObjectCollection packetListData = e.getPageData();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object packetCountObject = formShowParameter.getCustomParam(PACKET_COUNT);
        // A missing parameter counts as 0, and no page size is below 0, so the tip never shows.
        int packetCount = packetCountObject == null ? 0 : (int) packetCountObject;
        String tipIsShow = this.getPageCache().get(PACKET_COUNT);
        if(packetListData.size() < packetCount && StringUtils.isEmpty(tipIsShow)){
            this.getPageCache().put(PACKET_COUNT,"1");
            this.getView().showTipNotification(ResManager.loadKDString("已按照当前用户权限过滤出所有传输包。", "PacketManageListPlugin_27", KD_SYS_FORMPLUGIN, new Object[]{}));
        }
    }

    /**
     * For each selected packet it writes the sub-packet files and the JSON to a new temp folder,
     * zips and downloads them, removes the folder and records the packet id. Download counts are
     * raised for the recorded ids once, at the end.
     */
    private void doDownLoad() {
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        if (Objects.isNull(listSelectedRows) || listSelectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要下载的传输包!", "PacketManageListPlugin_7", KD_SYS_FORMPLUGIN, new Object[]{}));
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        // Loads the full ricc_datapacket type, so that sub-packet entries and their file
        // attachments are present.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(listSelectedRows.getPrimaryKeyValues(), type);
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的传输包！", "PacketManageListPlugin_8", KD_SYS_FORMPLUGIN, new Object[]{}));
            return;
        }

        // Joins the numbers of enabled target accounts with commas (accounts A and B give "A,B"),
        // or leaves an empty string. The result is set into destdatacenter on each packet before
        // it is written to JSON.
        DynamicObject[] tarAccounts = BusinessDataServiceHelper.load("ricc_destaccount", "number",
                new QFilter("enable", "=", "1").toArray());
        String targetIds = "";
        if (!Objects.isNull(tarAccounts) && tarAccounts.length > 0) {
            targetIds =
                    Arrays.stream(tarAccounts).map(tarAccount -> tarAccount.getString("number")).collect(Collectors.joining(","));
        }
        // 判断当前环境是否允许下载传输包
        boolean canDownload = SysParaUtil.canDownLoadPacket();
        // Checked after loading but before any file is written, so a refusal leaves nothing on
        // disk.
        if (!canDownload) {
            this.getView().showTipNotification(ResManager.loadKDString("当前环境不支持下载传输包如需支持请到实施配置中心【基础设置】->【参数设置】修改环境管控配置，打开下载传输包开关。", "PacketManageListPlugin_10", KD_SYS_FORMPLUGIN,new Object[0]));
            return;
        }
        List<Object> addDownloadCountList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("destdatacenter", targetIds);
            String enable = dynamicObject.getString("enable");
            if(!"1".equalsIgnoreCase(enable)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包<%1$s | %2$s>已禁用，不允许下载！","PacketManageListPlugin_11",KD_SYS_FORMPLUGIN,new Object[0]),dynamicObject.get("number"),dynamicObject.get("name")));
                // break ends the loop, but packets already zipped still reach addDownloadCount
                // below.
                break;
            }
            String billno = dynamicObject.getString("number");
            String filePath = CommonUtil.generateLocalPath();

            DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
            // An empty entry list returns from the method, so addDownloadCount is not reached in
            // this call.
            if (Objects.isNull(dCollection) || dCollection.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包: %s 不存在子传输包！","PacketManageListPlugin_12",KD_SYS_FORMPLUGIN,new Object[0]), dynamicObject.getString("name")));
                return;
            }
            File fileTemp = CommonUtil.checkAndCreateDir(filePath);
            Map<String, String> md5Map = new HashMap<>(dCollection.size());
            // subPacket fills md5Map; if it fails, the temp folder is removed and the method
            // returns.
            if (!subPacket(dynamicObject, filePath, dCollection, md5Map)) {
                CommonUtil.deleteLocalFile(fileTemp);
                return;
            }
            // 配置文件 ricc_datapacket.json 写入本地临时路径
            writeToJson(dynamicObject, filePath, md5Map);

            // 文件压缩成zip
            downloadZip(billno, filePath);
            // 删除临时文件
            CommonUtil.deleteLocalFile(fileTemp);
            // The id is recorded only after the zip has been handed to the browser.
            Object id = dynamicObject.get("id");
            addDownloadCountList.add(id);
        }
        // 增加传输包下载次数
        CommonUtil.addDownloadCount(addDownloadCountList);
    }

    public void setFilter(SetFilterEvent e) {
        // Lists the newest packets first.
        e.setOrderBy("createtime desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When the opener passes ricc_version_id, it becomes the default value of the
        // packet-version filter column.
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object versionId = formShowParameter.getCustomParam("ricc_version_id");
        if(versionId != null){
            FilterColumn filter = args.getFilterColumn("packetversion.name");
            filter.setDefaultValue(versionId.toString());
        }
    }

    /**
     * Zips the packet folder into <billno>.zip inside a second temp folder. It puts the zip in the
     * temp file cache, which returns a URL, and passes that URL to the view for download. Any
     * exception removes the zip folder and is rethrown as RiccBizException with its details. On
     * success the folder is removed at the end.
     */
    private void downloadZip(String billno, String filePath) {
        String zipPath = CommonUtil.generateLocalPath();
        File file = CommonUtil.checkAndCreateDir(zipPath);
        File zipfile = new File(zipPath + File.separator + billno + ".zip");
        try (FileOutputStream fos = new FileOutputStream(zipfile)) {
            CommonUtil.toZip(filePath, fos, false);
            InputStream input = new FileInputStream(zipfile);
            try {
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(billno + ".zip", input, 5000);
                this.getView().download(urls);
            } catch (Throwable cause) {
                // Closes the input stream if caching or download fails, keeps a close error as a
                // suppressed exception, and rethrows so the outer catch cleans up.
                try {
                    input.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
                throw cause;
            }
            input.close();
        } catch (Exception e) {
            CommonUtil.deleteLocalFile(file);
            throw new RiccBizException(String.format(ResManager.loadKDString("整体打包压缩下载失败：%s", "PacketManageListPlugin_13", KD_SYS_FORMPLUGIN, new Object[]{}), CommonUtil.getExceptionDetailInfo(e)));
        }
        CommonUtil.deleteLocalFile(file);
    }

    /**
     * Turns the packet into a map and adds the version number, which stays null without a version.
     * It merges the MD5 map, keyed by sub-packet file name, and writes ricc_datapacket.json into
     * the packet folder.
     */
    private void writeToJson(DynamicObject dynamicObject, String filePath, Map<String, String> md5Map) {
        String fileName = "ricc_datapacket.json";
        Map<String, Object> objectMap = CommonUtil.object2map(dynamicObject);
        DynamicObject versionObject = dynamicObject.getDynamicObject("packetversion");
        String versionNumber = null;
        if(versionObject != null){
            versionNumber = versionObject.getString("number");
        }
        objectMap.put("packetversion_number",versionNumber);
        objectMap.putAll(md5Map);
        // Appends this environment to the source chain as role name plus account id. An empty
        // value gives "R(1) -> ". A value "X(2) -> " gives "X(2) -> ->R(1) -> ".
        EnvRoleEnum role = EnvRoleEnum.fromVal(SysParaUtil.getenvRole());
        String srcdatacenter = (String) objectMap.get(SRC_DATA_CENTER);
        if(StringUtils.isEmpty(srcdatacenter)){
            assert role != null;
            objectMap.put(SRC_DATA_CENTER,role.getName()+"("+ RequestContext.get().getAccountId()+") -> ");
        }else{
            assert role != null;
            objectMap.put(SRC_DATA_CENTER,srcdatacenter+"->"+role.getName()+"("+ RequestContext.get().getAccountId()+") -> ");
        }
        String fullFilePath = filePath + File.separator + fileName;
        CommonUtil.writeMap2File(fullFilePath, objectMap);
    }

    /**
     * For each entry: status 1 is logged, collected and skipped. A missing attachment shows a tip
     * with the 0-based row index and returns false. Otherwise the file is fetched from its URL,
     * written under its filename, and its MD5 is stored. The collected voided rows go to
     * processInvalidPacket only when the loop finishes.
     */
    private boolean subPacket(DynamicObject dynamicObject, String filePath, DynamicObjectCollection dCollection, Map<String, String> md5Map) {
        List<DynamicObject> invalidList = new ArrayList<>();
        for (int i = 0; i < dCollection.size(); i++) {
            DynamicObject row = dCollection.get(i);
            String subFileName = (String) row.get("filename");
            int status = row.getInt(PACKET_ENTRY_STATUS);

            if(status == 1){
                log.info("子传输包【"+subFileName+"】已作废，无需进行传输。");
                invalidList.add(row);
                continue;
            }
            DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
            if (Objects.isNull(fileDy) || fileDy.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包: %1$s 子传输包第%2$s行，文件找不到！","PacketManageListPlugin_26", KD_SYS_FORMPLUGIN,new Object[0]), dynamicObject.getString("name"),i));
                return false;
            }
            // Only the first attachment of an entry is used.
            DynamicObject dataPackage = fileDy.get(0);
            DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
            if (Objects.isNull(fileBaseDataId)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("传输包: %1$s 子传输包第%2$s行，文件找不到！","PacketManageListPlugin_26", KD_SYS_FORMPLUGIN,new Object[0]), dynamicObject.getString("name"),i));
                return false;
            }
            String fileUrl = (String) fileBaseDataId.get("url");
            // The stored URL passes through CommonUtil.checkUrl before the bytes are fetched.
            String realFileUrl = CommonUtil.checkUrl(fileUrl);
            File file1 = new File(filePath + File.separator + subFileName);
            try (ByteArrayOutputStream by = CommonUtil.getFileOnputStream(realFileUrl);
                 FileOutputStream downloadFile = new FileOutputStream(file1)) {
                downloadFile.write(by.toByteArray());
            } catch (IOException e) {
                // A write failure aborts the whole download with RiccBizException rather than
                // returning false.
                throw new RiccBizException(String.format(ResManager.loadKDString("----子传输包写入临时文件夹失败---- %s", "PacketManageListPlugin_15", KD_SYS_FORMPLUGIN,new Object[0]),CommonUtil.getExceptionDetailInfo(e)));
            }
            String md5Str = MD5Util.fileToMD5(file1);
            md5Map.put(subFileName, md5Str);
        }
        // 处理已作废的子传输包
        CommonUtil.processInvalidPacket(dCollection, invalidList);
        return true;
    }

    public void checkAndDoPacket() {
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        // Exactly one packet must be selected as the target.
        if(listSelectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要传输包。", "PacketManageListPlugin_16", KD_SYS_FORMPLUGIN,new Object[0]));
            return;
        }else if(listSelectedRows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录。", "PacketManageListPlugin_17", KD_SYS_FORMPLUGIN,new Object[0]));
            return;
        }
        this.doPacket(listSelectedRows);
    }

    /**
     * 将选中的数据添加到传输包
     */
    public void doPacket(ListSelectedRowCollection listSelectedRows) {
        // Its inputs come from the opener's custom parameters. With dataPacketOpenFrom
        // "openFromMetadata" it returns the chosen packet row to the parent and closes. Otherwise
        // it deserializes selectedData: up to 1000 rows are added directly, more go to a
        // background form (1000 rows direct, 1001 background).
        String dataOpenFrom = (String)this.getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");
        ListSelectedRow selectedPacket = listSelectedRows.get(0);
        // 来源元数据修改，直接退出并回填。
        if("openFromMetadata".equalsIgnoreCase(dataOpenFrom)){
            Map<String, Object> returnParams = new HashMap<>(2);
            returnParams.put("selectedPacket", selectedPacket);
            this.getView().returnDataToParent(returnParams);
            this.getView().close();
            return;
        }

        Object selectGuideId = this.getView().getFormShowParameter().getCustomParam("guideId");
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("riccFormId");
        String parentPageId = (String)this.getView().getFormShowParameter().getCustomParam("parentPageId");
        String packetType = (String)this.getView().getFormShowParameter().getCustomParam("packettype");
        Map<String, Object> custParam = (Map) this.getView().getFormShowParameter().getCustomParam("custParam");
        String selectedDataStr = (String)this.getView().getFormShowParameter().getCustomParam("selectedData");
        ListSelectedRowCollection dataRows = ListSelectedRowCollection.deSerialize(selectedDataStr);
        if(dataRows.size() <= 1000){
            startAddToPacket(selectedPacket, selectGuideId, parentPageId, packetType, custParam, dataRows);
        }else{
            //大批量时，转入后台异步传输包。
            startAddToPacketTask(selectedPacket, formId, custParam, selectedDataStr, dataRows);
        }
    }

    /**
     * 启动添加到数据包异步任务
     */
    private void startAddToPacketTask(ListSelectedRow selectedPacket, String formId, Map<String, Object> custParam, String selectedDataStr, ListSelectedRowCollection listSelectedDataRows) {
        // Key is first primary key, row count, last primary key and packet key run together. First
        // 10, three rows, last 12 and packet 99 give "1031299". Any selection with the same values
        // counts as the same running task.
        String taskKey = listSelectedDataRows.get(0).getPrimaryKeyValue().toString()+listSelectedDataRows.size()
                +listSelectedDataRows.get(listSelectedDataRows.size() - 1).getPrimaryKeyValue().toString()
                + selectedPacket.getPrimaryKeyValue().toString();
        Set<String> taskKeySet = new HashSet<>(2);
        if(TaskSerailHelper.taskExist(taskKey)){
            this.getView().showErrorNotification(ResManager.loadKDString("添加到这个传输包的任务已经在执行了，请检查后台任务或传输包列表", "PacketManageListPlugin_20", KD_SYS_FORMPLUGIN,new Object[0]));
            return;
        }
        taskKeySet.add(taskKey);
        // Copies all of this list's custom parameters, then overrides four of them, so the
        // progress form receives everything the opener supplied.
        Map<String, Object> allParam = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        allParam.put("custParam",custParam);
        allParam.put("formId",formId);
        allParam.put("selectedPacket",selectedPacket);
        allParam.put("selectedData",selectedDataStr);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ricc_addpacketprogress");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(allParam);
        formShowParameter.setCustomParam(TaskSerailHelper.RICC_ONCE_KEY,taskKeySet);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 直接添加到数据包并返回
     */
    private void startAddToPacket(ListSelectedRow selectedPacket, Object selectGuideId, String parentPageId, String packetType, Map<String, Object> custParam, ListSelectedRowCollection listSelectedDataRows) {
        // exportPacket builds a sub-packet from the selected data. On failure the reason is shown
        // and the list stays open. On success it is saved under the packet's key, "success" goes
        // back to the parent and the list closes.
        SdpOutputParams sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId,
                selectedPacket, listSelectedDataRows, parentPageId, custParam, null);

        if (!sdpOutputParams.isSuccess()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("添加到传输包失败！原因：%s", "PacketManageListPlugin_19", KD_SYS_FORMPLUGIN,new Object[0]), sdpOutputParams.getErrorStr()));
            return;
        }
        DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
        SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
        this.getView().returnDataToParent("success");
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // After upload, a non-null return value means the import finished, so the list is
        // refreshed and success is shown.
        if (actionId != null && actionId.equals(ACTION_UPLOAD)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData != null){
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功","PacketManageListPlugin_21",KD_SYS_FORMPLUGIN,new Object[0]));
            }
        }
        if (actionId != null && actionId.equals(ACTION_CREATETRANSFER)) {
            Object data = closedCallBackEvent.getReturnData();
            if(data == null){
                return;
            }
            // The page id is ricc_transfertask plus the parent page id, so each parent page has
            // one fixed id for this tab, which getViewNoPlugin then looks up.
            ListShowParameter listShowParameter = ShowParameterUtil.listShowParameter("ricc_transfertask", "bos_list", ShowType.MainNewTabPage, null, null, "", "");
            String parentPageId = ShowParameterUtil.getParentPageId(this.getView());
            listShowParameter.setPageId("ricc_transfertask"+parentPageId);
            listShowParameter.setParentPageId(parentPageId);
            this.getView().showForm(listShowParameter);
            IFormView openedView = this.getView().getViewNoPlugin(listShowParameter.getPageId());
            if(openedView != null){
                openedView.showSuccessNotification(ResManager.loadKDString("创建任务成功，请根据需求点击列表<在线传输>或<传输并同步>进行传输。","PacketManageListPlugin_22",KD_SYS_FORMPLUGIN,new Object[0]),10000);
                BillList list = openedView.getControl("billlistap");
                // The return value is used as the key of the created task. It is added to the
                // selection, the list is refreshed and its first row selected, then the tab is
                // activated and its actions are sent to the client.
                list.getSelectedRows().add(new ListSelectedRow(data));
                list.refresh();
                list.selectRows(0);

                openedView.activate();
                this.getView().sendFormAction(openedView);
                return;
            }
            // Used when the opened view cannot be found; it points the user to the transfer-task
            // list instead.
            this.getView().showSuccessNotification(ResManager.loadKDString("创建任务成功，请到实施配置中心->在线传输任务查看。","PacketManageListPlugin_23",KD_SYS_FORMPLUGIN,new Object[0]),10000);
        }
    }

    public void viewLogs() {
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        if(listSelectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择传输包!", "PacketManageListPlugin_24", KD_SYS_FORMPLUGIN,new Object[0]));
            return;
        }
        if(listSelectedRows.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条记录!", "PacketManageListPlugin_25", KD_SYS_FORMPLUGIN,new Object[0]));
            return;
        }
        // Logs are filtered by billno equal to the selected row's number.
        QFilter filter = new QFilter("billno", "=", listSelectedRows.get(0).getNumber());
        ShowParameterUtil.showLogs(this.getView(), filter);
    }

    /**
     * 隐藏数据传输包选择功能的一些字段
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Only when shown as an F7 selection list; the iterator's remove drops the three
        // data-center and sync columns without breaking the loop.
        if(StringUtils.equals("bos_listf7",this.getView().getFormShowParameter().getFormId())) {
            List<IListColumn> columns = args.getListColumns();
            Iterator<IListColumn> iterators = columns.iterator();
            while (iterators.hasNext()) {
                IListColumn column = iterators.next();
                String listFieldKey = column.getListFieldKey();
                if(StringUtils.equals(SRC_DATA_CENTER,listFieldKey) || StringUtils.equals("destdatacenter",listFieldKey) || StringUtils.equals("syncstate",listFieldKey)){
                    iterators.remove();
                }
            }
        }
    }

    /**
     * 新增单据关闭后，在列表中选中新建的行
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        CloseCallBack callBack = e.getCloseCallBack();
        // Only bill forms opened by the new operation are handled; a positive key is added to the
        // list's selection.
        if(OPERATE_NEW.equals(callBack.getClassName())){
            Long key = (Long) e.getPkId();
            if(key > 0){
                ListView listView = (ListView) this.getView();
                listView.getSelectedRows().add(new ListSelectedRow(key));
            }
        }
    }

    /**
     * 加载选中的传输包
     */
    private DynamicObject[] getSelectedPackets(ListSelectedRowCollection listSelectedRows){
        // Loads only the fields that the sync and create-transfer checks read, including entry
        // status, for the selected primary keys.
        QFilter filter = new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues());
        return BusinessDataServiceHelper
                .load("ricc_datapacket", "id, enable, status,name,number,subpacketcount,packettype,"
                        + "subdatapacket,subdatapacket.entrystatus", filter.toArray());
    }
}
