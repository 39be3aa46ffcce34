// Stand-in for the host platform's API (kd.bos.*): an operation's validator.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
	private String operateKey;
	private final List<ValidationErrorInfo> errors = new ArrayList<>();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public void addErrorMessage(ExtendedDataEntity entity, String message) {
		errors.add(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(), 0, "validator", "", message, ErrorLevel.Error));
	}

	public List<ValidationErrorInfo> getErrors() {
		return errors;
	}
}
