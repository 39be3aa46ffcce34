// Stand-in for the host platform's API (kd.bos.*): an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
	String getPageId();

	String getFormId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	<T> T getControl(String key);

	IFormView getParentView();

	IFormView getMainView();

	IFormView getView(String pageId);

	IFormView getViewNoPlugin(String pageId);

	Object getService(Class<?> type);

	void showForm(FormShowParameter parameter);

	void close();

	void returnDataToParent(Object data);

	void activate();

	void sendFormAction(IFormView view);

	void updateView();

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> meta);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void setStatus(OperationStatus status);

	OperationResult invokeOperation(String opKey);

	OperationResult invokeOperation(String opKey, OperateOption option);

	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showErrMessage(String msg, String detail);

	void showTipNotification(String msg);

	void showTipNotification(String msg, int millis);

	void showSuccessNotification(String msg);

	void showSuccessNotification(String msg, int millis);

	void showErrorNotification(String msg);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

	void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

	void showLoading(LocaleString text);

	void hideLoading();

	void download(String url);
}
