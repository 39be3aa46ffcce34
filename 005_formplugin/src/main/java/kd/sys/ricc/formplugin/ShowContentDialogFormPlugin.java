/*
 * Shows text passed by the caller in a read-only dialog: after new data is created, the custom
 * parameter content, when present, is copied into the content field. The view is then set to VIEW
 * status.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ShowContentDialogFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        if (params != null) {
            Object content = params.get("content");
            if (content != null)
                this.getModel().setValue("content", content);
        }
        // The status is set even when no content is passed, so the dialog always opens read-only.
        this.getView().setStatus(OperationStatus.VIEW);
    }
}
