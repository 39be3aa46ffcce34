// Stand-in for the host platform's API (kd.bos.*): a design exported as a file: its name and its text.
package kd.bos.metadata.deploy;

public class DeployFile {
	private final String fileName;
	private final String fileContent;

	public DeployFile(String fileName, String fileContent) {
		this.fileName = fileName;
		this.fileContent = fileContent;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileContent() {
		return fileContent;
	}
}
