/*
 * Fills the version edit form's transfer packet count after its data loads and stamps status C
 * when the save operation runs. The count comes from the custom parameter set by the version list
 * when present; otherwise it is queried. The form's changed flag is cleared after the count is
 * written, so opening the form does not by itself leave it modified.
 */
package kd.sys.ricc.formplugin.version.edit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 版本控制--编辑页面
 *
 */
public class VersionControlEditPlugin extends AbstractBillPlugIn {

    private static final String BTN_SAVE_CODE = "save";
    private static final String TRANSFER_PACKET_COUNT = "transferpacketcount";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Only the save operation key is matched, and the status is written to the model before
        // that operation goes on, so the saved record carries C.
        if (BTN_SAVE_CODE.equals(key)) {
            this.getModel().setValue("status", "C");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object countObject = showParameter.getCustomParam(TRANSFER_PACKET_COUNT);
        int packetCount;
        if (countObject != null) {
            // The cast unboxes an Integer; the version list passes an int here, so a form opened
            // from that list takes this branch without a query.
            packetCount = (int) countObject;
        } else {
            // Without that parameter, the count is the number of ricc_datapacket rows whose
            // packetversion equals this form's primary key. A form without a key has no packets.
            Object versionId = ((BaseShowParameter) showParameter).getPkId();
            if (versionId == null) {
                packetCount = 0;
            } else {
                // The key is parsed from its string form, so both a Long key and a numeric String
                // key work; a non-numeric key throws NumberFormatException.
                QFilter qFilter = new QFilter("packetversion","=", Long.parseLong(String.valueOf(versionId)));
                DynamicObjectCollection packetSumByVersionId = QueryServiceHelper.query("ricc_datapacket","id",qFilter.toArray());
                packetCount = packetSumByVersionId.size();
            }
        }
        this.getModel().setValue(TRANSFER_PACKET_COUNT,packetCount);
        // Writing the count marks the model as changed, and this clears that state on the freshly
        // loaded data.
        getModel().setDataChanged(false);
    }
}
