// Stand-in for the host platform's API (kd.bos.*): a print template as the print designer exports it
// (its bos_printmeta record: number, name, form = the bill it prints, data = the template's design).
package kd.bos.print.business.metedata.bean;

public class PrintTplMetaXml {
	private String number;
	private String name;
	private String form;
	private String data;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getForm() {
		return form;
	}

	public void setForm(String form) {
		this.form = form;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
