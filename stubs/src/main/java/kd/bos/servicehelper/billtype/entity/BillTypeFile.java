// Stand-in for the host platform's API (kd.bos.*): an exported bill type: a file name (without ".sql")
// and its SQL lines.
package kd.bos.servicehelper.billtype.entity;

import java.util.List;

public class BillTypeFile {
	private final String fileName;
	private final List<String> fileContent;

	public BillTypeFile(String fileName, List<String> fileContent) {
		this.fileName = fileName;
		this.fileContent = fileContent;
	}

	public String getFileName() {
		return fileName;
	}

	public List<String> getFileContent() {
		return fileContent;
	}
}
