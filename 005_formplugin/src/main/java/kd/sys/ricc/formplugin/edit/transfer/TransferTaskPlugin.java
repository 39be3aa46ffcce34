/*
 * Bill plugin for a transfer task that limits which data packets can be picked and keeps the
 * packet entries tied to the chosen target data center. New bills get their default center and
 * user from TransferUtil. Changing the target center clears the packet entries and fills the
 * target-center user field from a lookup of that center's latest transfer user. Before the packet
 * selector opens, the list is filtered to exclude packets that any task for the same center has
 * already transferred successfully, and packets already in this bill's entries.
 */
package kd.sys.ricc.formplugin.edit.transfer;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.TransferUtil;

public class TransferTaskPlugin extends  AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String TRANSFERSTATUS = "transferstatus";
    private static final String DATAPACKET = "datapacket";
    private static final String TASK_ENTRY = "datapackettrans";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the packet field's before-selection listener, so beforeF7Select
        // runs each time that field's selector opens.
        BasedataEdit mEdit = getView().getControl(DATAPACKET);
        mEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TransferUtil.setDefaultCenterAndUser(getView());

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("targetdatacenter".equals(key)) {
            //切换数据中心，删除现有数据包
            //清空分录
            this.getModel().deleteEntryData(TASK_ENTRY);
            // One blank row is added back after clearing, because packets picked for the old
            // center may be invalid for the new one.
            this.getModel().createNewEntryRow(TASK_ENTRY);
            this.getView().updateView();
            //获取切换后的数据中心
            DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The first change-set entry holds the new center; when the center is cleared it is
            // null and the user field keeps its old value.
            if (newCenter != null) {
                long newCenterId = newCenter.getLong("id");

                this.getModel().setValue("targetdatacenteruser",
                            CommonQuery.getTransferLatestUserPhone(newCenterId));
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        DynamicObject targetdatacenter = (DynamicObject) this.getModel().getValue("targetdatacenter");
        // Without a center there is nothing to filter on, so it shows a tip and returns without
        // changing the list filter.
        if (targetdatacenter == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标数据中心","TransferTaskPlugin_0", "sys-ricc-formplugin", new Object[0]));
            return;
        }

        QFilter filter = new QFilter("targetdatacenter", "=", targetdatacenter.getPkValue());

        // Loads every task for this target center, the current one included if it is saved, with
        // only the entry columns needed to find transferred packets.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("ricc_transfertask",
                    "id, datapackettrans.transferstatus, datapackettrans.datapacket", filter.toArray());

        Set<Object> pkgids = new HashSet<>();
        for (DynamicObject task : tasks) {
            DynamicObjectCollection entrys = task.getDynamicObjectCollection(TASK_ENTRY);
            if (entrys != null && !entrys.isEmpty()) {
                entrys.forEach(entry -> {
                    // Only rows with SUCCESS status are excluded, so packets whose transfer did
                    // not succeed can still be chosen again.
                    if (TransferStatusEnum.SUCCESS.getVal().equals(entry.get(TRANSFERSTATUS))) {
                        pkgids.add(entry.getDynamicObject(DATAPACKET).getPkValue());
                    }
                });
            }
        }

        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<String> selectFields = showParameter.getListFilterParameter().getSelectFields();
        // Adds these columns to the list query's selected fields.
        selectFields.add("number");
        selectFields.add("name");
        selectFields.add("allowchange");
        selectFields.add("createtime");


        // Uses the in-memory bill, so packets picked but not yet saved are also excluded and
        // cannot be chosen twice.
        DynamicObject currTask = getModel().getDataEntity(true);

        DynamicObjectCollection col = currTask.getDynamicObjectCollection(TASK_ENTRY);
        for (DynamicObject row : col) {
            DynamicObject pkg = row.getDynamicObject(DATAPACKET);
            if (pkg != null) {
                pkgids.add(pkg.getLong("id"));
            }
        }


        QFilter qFilter = new QFilter("id", "not in", pkgids);

        showParameter.setShowApproved(false);
        // Packets with no subpackets are left out of the list.
        qFilter.and(new QFilter("subpacketcount", ">", 0));
        showParameter.getListFilterParameter().setFilter(qFilter);
        // Newest packets are listed first.
        showParameter.getListFilterParameter().setOrderBy("createtime desc");

    }
}
