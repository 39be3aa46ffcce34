// Stand-in for the host platform's API (kd.bos.*): an exported code rule: a file name (without ".sql")
// and its SQL lines.
package kd.bos.coderule.api;

import java.util.List;

public class CoderuleFile {
	private final String fileName;
	private final List<String> fileContent;

	public CoderuleFile(String fileName, List<String> fileContent) {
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
