// Stand-in for the host platform's API (kd.bos.*): one selected row of a list. In a job's parameters
// (JSON) its key, number and name are pkv, nu and na.
package kd.bos.entity.datamodel;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object primaryKeyValue;
	private String number;
	private String name;
	private String billNo;
	private String formID;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	@JSONField(name = "pkv")
	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	@JSONField(name = "nu")
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@JSONField(name = "na")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getFormID() {
		return formID;
	}

	public void setFormID(String formID) {
		this.formID = formID;
	}

	public Object getEntryPrimaryKeyValue() {
		return entryPrimaryKeyValue;
	}

	public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}

	@Override
	public String toString() {
		return String.valueOf(primaryKeyValue) + (number == null ? "" : " " + number) + (name == null ? "" : " " + name);
	}
}
