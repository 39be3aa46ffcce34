// Stand-in for the host platform: the server side of an operation. It runs the operation plug-ins
// that metadata binds (form.<id>.op.<opKey>) in the host's order, their validators, and the store's
// part of the operation's type (form.<id>.op.<opKey>.type: save, delete, submit, enable, disable or
// donothing; enable and disable set the record's enable field to "1" or "0"). A save numbers a bill
// without billno when a code rule (bos_coderule) exists for its entity, and stamps a new record of an
// entity with a creator field (form.<id>.ref.creator) with its creator and createtime where unset.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class OperationRunner {
	private OperationRunner() {
	}

	public static String type(String entity, String opKey) {
		String type = Metadata.get("form." + entity + ".op." + opKey + ".type");
		if (type == null) {
			type = "save".equals(opKey) || "delete".equals(opKey) || "submit".equals(opKey) ? opKey : "donothing";
		}
		return type;
	}

	public static OperationResult run(String opKey, String entity, DynamicObject[] data, OperateOption option) {
		OperationResult result = new OperationResult();
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String cls : Metadata.list("form." + entity + ".op." + opKey)) {
			AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) TypesContainer.createInstance(cls);
			p.setOperationResult(result);
			p.setOption(option == null ? OperateOption.create() : option);
			plugins.add(p);
		}
		try {
			AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
			for (AbstractOperationServicePlugIn p : plugins) {
				p.onPreparePropertys(new PreparePropertysEventArgs());
				p.onAddValidators(validators);
			}
			List<DynamicObject> valid = new ArrayList<>();
			ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
			for (int i = 0; i < data.length; i++) {
				extended[i] = new ExtendedDataEntity(data[i], i);
			}
			for (AbstractValidator v : validators.getValidators()) {
				v.setOperateKey(opKey);
				v.setDataEntities(extended);
				v.validate();
				result.getAllErrorInfo().addAll(v.getErrors());
			}
			for (int i = 0; i < data.length; i++) {
				boolean failed = false;
				for (ValidationErrorInfo err : result.getAllErrorInfo()) {
					failed |= err.getPkValue() != null && String.valueOf(err.getPkValue()).equals(String.valueOf(data[i].getPkValue()));
				}
				if (!failed) {
					valid.add(data[i]);
				}
			}
			DynamicObject[] rows = valid.toArray(new DynamicObject[0]);
			if (!result.getAllErrorInfo().isEmpty() && rows.length == 0) {
				result.setSuccess(false);
				return result;
			}
			BeforeOperationArgs before = new BeforeOperationArgs(opKey, rows);
			for (AbstractOperationServicePlugIn p : plugins) {
				p.beforeExecuteOperationTransaction(before);
				if (before.isCancel()) {
					result.setSuccess(false);
					result.setMessage(before.getCancelMessage());
					return result;
				}
			}
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, rows);
			for (AbstractOperationServicePlugIn p : plugins) {
				p.beginOperationTransaction(begin);
			}
			if (begin.isCancelOperation() || !result.isSuccess()) {
				result.setSuccess(false);
				return result;
			}
			rows = begin.getDataEntities();
			String type = type(entity, opKey);
			for (DynamicObject row : rows) {
				if ("save".equals(type) || "submit".equals(type)) {
					if (Metadata.get("form." + entity + ".ref.creator") != null && Store.load(entity, row.getPkValue()) == null) {
						if (row.get("creator") == null && row.get("creator_id") == null) {
							row.set("creator", Host.userId());
						}
						if (row.get("createtime") == null) {
							row.set("createtime", System.currentTimeMillis());
						}
					}
					String billno = row.getString("billno");
					if ((billno == null || billno.isEmpty()) && !Store.query("bos_coderule", new QFilter[] {new QFilter("bizobject", "=", entity)}).isEmpty()) {
						row.set("billno", CodeRuleServiceHelper.getNumber(entity, row, null));
					}
					Store.save(row);
				} else if ("delete".equals(type)) {
					Store.delete(entity, row.getPkValue());
				} else if ("enable".equals(type) || "disable".equals(type)) {
					row.set("enable", "enable".equals(type) ? "1" : "0");
					Store.save(row);
				}
				result.getSuccessPkIds().add(row.getPkValue());
			}
			AfterOperationArgs after = new AfterOperationArgs(opKey, rows);
			for (AbstractOperationServicePlugIn p : plugins) {
				p.afterExecuteOperationTransaction(after);
			}
		} catch (KDException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, e.getErrorCode() == null ? "" : e.getErrorCode().getCode(), "", e.getMessage(), ErrorLevel.Error));
		}
		return result;
	}
}
