// Stand-in for the host platform's API (kd.bos.*): the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
	private boolean success = true;
	private String message;
	private boolean showMessage = true;
	private final List<ValidationErrorInfo> errors = new ArrayList<>();
	private final List<Object> successPkIds = new ArrayList<>();
	private Map<Object, String> billNos;

	public boolean isSuccess() {
		return success && errors.isEmpty();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void addErrorInfo(ValidationErrorInfo info) {
		errors.add(info);
	}

	public List<ValidationErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public List<ValidationErrorInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public List<ValidationErrorInfo> getValidateResult() {
		return errors;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setBillNos(Map<Object, String> billNos) {
		this.billNos = billNos;
	}

	public Map<Object, String> getBillNos() {
		return billNos;
	}
}
