/*
 * Adds download-only attachment handling and import checking to a dialog for uploading a data
 * package. registerListener subscribes the plugin to the attachment panel, so afterUpload runs
 * after each upload and rewrites every attachment's visible flags on the client. When the import
 * operation completes, afterDoOperation passes the panel and its attachment list to
 * DataPackageUploadUtil.packageCheck. A null result means success: a notification is shown, 1 is
 * returned to the parent and the dialog closes. Any other result is shown as the failure message
 * and the dialog stays open.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.datapacket.DataPackageUploadUtil;

public class PackageUploadFormPlugin extends AbstractFormPlugin implements UploadListener {

	public static final String ATTACHMENTPANELAP = "attachmentpanelap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAP);
		attachmentPanel.addUploadListener(this);
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		AttachmentPanel panel = (AttachmentPanel) this.getControl(ATTACHMENTPANELAP);
		List<Map<String, Object>> attachmentData = panel.getAttachmentData();
		if (attachmentData != null && !attachmentData.isEmpty()) {
			for (Map<String, Object> attachmentMap : attachmentData) {
				// The four flags join in the order preview, download, rename, delete, so every
				// attachment gets the string "0101": download and delete on, preview and rename
				// off.
				String visiablePreview = "0";
				String visiableDownload = "1";
				String visiableRename = "0";
				String visiableDelete = "1";
				attachmentMap.put("visible", visiablePreview + visiableDownload + visiableRename + visiableDelete);
			}
			// Changing the maps alone does not redraw the panel; setEntryProperty pushes the
			// edited list to the client's "data" property.
			IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			clientViewProxy.setEntryProperty(ATTACHMENTPANELAP, "data", attachmentData);
		}
	}

	private void setSuccess() {
		this.getView().showSuccessNotification(
				ResManager.loadKDString("上传成功！", "PackageUploadFormPlugin_0", "sys-ricc-formplugin", new Object[0]));
		// The parent's close callback receives 1, which it can read as a success marker, before
		// the view closes.
		this.getView().returnDataToParent(1);
		this.getView().close();
	}

	private void setFailer(String msg) {
		this.getView().showMessage(String.format(
				ResManager.loadKDString("上传失败，%s", "PackageUploadFormPlugin_3", "sys-ricc-formplugin", new Object[0]),
				msg));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		if ("import".equals(operationKey)) {
			AttachmentPanel attachmentPanel = this.getView().getControl(ATTACHMENTPANELAP);
			List<Map<String, Object>> list = attachmentPanel.getAttachmentData();
			if (list != null && !list.isEmpty()) {

				 // packageCheck returns null when the package passes, otherwise the text that is
				 // appended to the failure message.
				 String msg = DataPackageUploadUtil.packageCheck(attachmentPanel,list);
				 if (msg == null) {
					 setSuccess();
				 } else {
					 setFailer(msg);
				 }

			} else {
				// Running import with no uploaded attachment only shows this error, and no check
				// runs.
				this.getView().showErrorNotification(ResManager.loadKDString("请先上传文件",
						"PackageUploadFormPlugin_2", "sys-ricc-formplugin", new Object[0]));
			}
		}
	}

}
