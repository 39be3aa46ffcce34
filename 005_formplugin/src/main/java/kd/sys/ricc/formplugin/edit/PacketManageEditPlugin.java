/*
 * Edit-form logic for data transfer packets: button availability, copy handling, log viewing and
 * voiding entries. afterBindData enables buttons from system parameters and locks the packet type
 * when the form is a copy or was opened from the guide or the metadata page. Copy state comes
 * either from the iscopy show parameter or from the page cache flag that the copy operation
 * writes, and save reads both to give a copied packet a new id. The invalid operation checks
 * status and transfer count, marks the selected entries void in a freshly loaded packet, saves it
 * and reloads the view.
 */
package kd.sys.ricc.formplugin.edit;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sys.ricc.common.datapacket.DataPackageUploadUtil;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 数据传输包 编辑态插件
 *
 */
public class PacketManageEditPlugin extends AbstractFormPlugin {
    /**
     * 新建按钮标识
     */
    private static final String BT_NEW = "bar_new";
    /**
     * 传输按钮标识
     */
    private static final String BT_SUBMIT = "bar_submit";
    /**
     * 同步按钮标识
     */
    private static final String BT_SYNC = "tblsync";
    /**
     * 打开传输日志按钮标识
     */
    private static final String BT_VIEWLOGS = "barlviewlogs";
    /**
     * 查看日志操作
     */
    private static final String OP_VIEWLOGS = "viewlogs";
    /**
     * 一键作废
     */
    private static final String OP_INVALID = "invalid";
    /**
     * 是否为复制
     */
    private static final String IS_COPY = "iscopy";

    @Override
    public void afterBindData(EventObject e) {
        // 根据权限分配创建数据包和传输数据包的权限
        hideBtBaseOnRole();
        // A missing iscopy parameter is treated as not a copy; a copy keeps its packet type fixed.
        if(getView().getFormShowParameter().getCustomParam(IS_COPY) != null){
            boolean isCopy = (boolean) getView().getFormShowParameter().getCustomParam(IS_COPY);
            if (isCopy){
                // 是复制的话需要保证传输包类型不可以用
                this.getView().setEnable(false,"packettype");
            }
        }
        // 如果存在openFromGuide参数，代表从实施项目引导进过来的，需要设置packettype不可操作以及隐藏传输按钮
        if(openFrom("openFromGuide")){
            this.getView().setVisible(false, BT_SUBMIT);
            this.getView().setEnable(false,"packettype");
        }
        // 如果存在openFromMetadata参数，代表从元数据页签按钮点击进来的，需要设置packettype为元数据并且不可操作以及隐藏传输按钮
        if(openFrom("openFromMetadata")){
            this.getView().setVisible(false, BT_SUBMIT);
            this.getModel().setValue("packettype",DataPacketTypeEnum.METADATA.getVal());
            this.getView().setEnable(false,"packettype");
        }
    }

    /**
     * 根据权限分配新建数据包和传输数据包的权限
     */
    private void hideBtBaseOnRole() {
        // 新建按钮
        this.getView().setEnable(SysParaUtil.canCreatePacket(), BT_NEW);

        // Sync and log viewing share one permission check, so both buttons are enabled or disabled
        // together.
        this.getView().setEnable(SysParaUtil.canUploadPacket(), BT_SYNC, BT_VIEWLOGS);
    }

    /**
     * 判断是否从key引导的页面打开的
     *
     * @return 是否打开
     */
    private boolean openFrom(String key) {
        String openFrom = (String) this.getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");
        // A null or empty dataPacketOpenFrom yields false for every key. Otherwise the key must
        // match exactly, so at most one source is true at a time.
        if (!StringUtils.isEmpty(openFrom)) {
            return key.equals(openFrom);
        } else {
            return false;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate formOperate = (AbstractOperate) args.getSource();
            String opKey = formOperate.getOperateKey();
            if (StringUtils.equals(OP_VIEWLOGS, opKey)) {
                String number = (String) this.getModel().getValue("number");
                QFilter filter = new QFilter("billno", "=", number);
                ShowParameterUtil.showLogs(this.getView(), filter);
            }
            if (StringUtils.equals("copy", opKey)) {
                // The flag is stored as the string true, which processCopyDatapacket reads back
                // with Boolean.parseBoolean on the next save.
                getPageCache().put(IS_COPY, "true");
            }
            if (StringUtils.equals("save", opKey)) {
                this.processCopyDatapacket(args);
            }

            if (StringUtils.equals(OP_INVALID, opKey)) {
                Object pk = this.getModel().getDataEntity().getPkValue();
                // A primary key of 0 means the record has never been saved, so there is nothing in
                // the database to void yet.
                if (pk instanceof Long && (Long) pk == 0) {
                    this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("请先保存后再操作", "PacketManageEditPlugin_0", "sys-ricc-formplugin", new Object[0]), "PacketManageEditPlugin_5"));
                    return;
                }
                String status = (String) this.getModel().getValue("status");
                if (!StringUtils.equals("A", status)) {
                    this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("只有暂存的传输包可以作废", "PacketManageEditPlugin_1", "sys-ricc-formplugin", new Object[0]), "PacketManageEditPlugin_0"));
                    return;
                }
                // 获取传输包已传输或下载的次数
                int dltrcount = (int) this.getModel().getValue("dltrcount");
                if (dltrcount > 0) {
                    // 如果传输包已经传输成功或者下载成功，则不允许作废
                    this.getView().showErrorNotification(ResManager.LoadKDString(ResManager.loadKDString("已传输成功或下载过的传输包不允许作废", "PacketManageEditPlugin_2", "sys-ricc-formplugin", new Object[0]), "PacketManageEditPlugin_1"));
                    return;
                }

                // 获取勾选情况，只有勾选了具体数据才决定作废哪个
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("subdatapacket");
                int[] rowIndexs = entryGrid.getSelectRows();
                int selectedCount = rowIndexs.length;
                // Voiding works per entry, so with no selected rows the operation stops after a
                // tip.
                if(selectedCount<=0){
                    this.getView().showTipNotification(ResManager.LoadKDString(ResManager.loadKDString("请勾选需要作废的数据","PacketManageEditPlugin_3","sys-ricc-formplugin",new Object[0]),"PacketManageEditPlugin_2"));
                    return;
                }
                    // 直接加载出来，设置entrystatus即可
                DynamicObject packet = BusinessDataServiceHelper.loadSingle(pk, "ricc_datapacket");
                DynamicObjectCollection entrys = packet.getDynamicObjectCollection("subdatapacket");
                Date date = new Date();
                date.setTime(System.currentTimeMillis());
                for (int i = 0; i < selectedCount; i++) {
                    String entryStatus=entrys.get(rowIndexs[i]).getString("entrystatus");
                    // An entrystatus of 1 marks a voided entry. Hitting one returns before the
                    // save, so nothing is saved even if earlier rows were already changed in
                    // memory. The message shows the index plus 1, e.g. index 2 is reported as row
                    // 3.
                    if("1".equals(entryStatus)){
                        this.getView().showTipNotification(String.format(ResManager.LoadKDString(ResManager.loadKDString("第%d行数据已经是作废状态了","PacketManageEditPlugin_4","sys-ricc-formplugin",new Object[0]),"PacketManageEditPlugin_3"),rowIndexs[i]+1));
                        return;
                    }
                    entrys.get(rowIndexs[i]).set("entrystatus",1);
                    entrys.get(rowIndexs[i]).set("entryupdatetime",date);
                }
                // All changes are persisted in one save operation on the loaded packet. On
                // failure, the string form of all error info is shown.
                OperationResult result = OperationServiceHelper.executeOperate("save", "ricc_datapacket",new DynamicObject[]{packet}, OperateOption.create());
                if(result.isSuccess()){
                    this.getView().showSuccessNotification(ResManager.LoadKDString(ResManager.loadKDString("作废成功","PacketManageEditPlugin_5","sys-ricc-formplugin",new Object[0]),"PacketManageEditPlugin_4"));
                }else{
                    this.getView().showErrorNotification(result.getAllErrorInfo().toString());
                }
                // 重新加载模型并刷新界面
                BillModel model = (BillModel) this.getModel();
                model.load(packet.getPkValue());
                this.getView().updateView();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals("save", operationKey)) {
            // Only forms opened from the guide or the metadata page get afterOperation set to
            // close in the save operation's parameter map; the map is then written back with
            // setParameter.
            if (this.openFrom("openFromGuide")||this.openFrom("openFromMetadata")) {
                FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
                Map<String, Object> parameter = operate.getParameter();
                parameter.put("afterOperation", "close");
                operate.setParameter(parameter);
            }
        }
    }

    /**
     * 复制单据保存时重新生成id并处理子分录
     */
    private void processCopyDatapacket(BeforeDoOperationEventArgs args) {
        // fid is 0 until the packet has been saved, so the copy branch below runs only for a copy
        // that has not yet been stored.
        long fid = (long) this.getModel().getValue("id");
        boolean iscopy = false;
        if (this.getView().getFormShowParameter().getCustomParam(IS_COPY) != null) {
            iscopy = (boolean) this.getView().getFormShowParameter().getCustomParam(IS_COPY);
        }
        // The page cache flag can only turn iscopy on; without the flag, the show parameter's
        // value stays in place.
        if (Boolean.parseBoolean(this.getPageCache().get(IS_COPY))) {
            iscopy = Boolean.parseBoolean(this.getPageCache().get(IS_COPY));
        }
        if (iscopy && fid == 0) {
            // 重新生成一个id
            long id = DB.genLongId("ricc_datapacket");
            this.getModel().setValue("id", id);
            // 重新设置同步状态
            this.getModel().setValue("syncstate", "0");
            this.getModel().setValue("dltrcount", 0);
            // 处理子分录，关联到新的主表id和编号
            DynamicObjectCollection subPackets = this.getModel().getEntryEntity("subdatapacket");
            String billNo = (String) this.getModel().getValue("number");
            // With no entries, only the header is reset. Otherwise processCopySubPacket gets the
            // new id, the bill number and the entries, and the collection is written back to the
            // model.
            if (!subPackets.isEmpty()) {
                try {
                    DataPackageUploadUtil.processCopySubPacket(id, billNo, subPackets);
                    // 设置入模型
                    this.getModel().setValue("subdatapacket", subPackets);
                } catch (Exception e) {
                    // On failure the save is cancelled and the id is set back to 0, so a later
                    // save still sees fid 0 and retries the copy with another new id.
                    args.setCancel(true);
                    this.getModel().setValue("id", 0L);
                    this.getView().showErrorNotification(e.getMessage());
                }
            }
        }
    }
}
