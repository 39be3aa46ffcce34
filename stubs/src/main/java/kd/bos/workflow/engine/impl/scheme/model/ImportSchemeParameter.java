// Stand-in for the host platform's API (kd.bos.*): one process scheme to import: its file, process number
// and name, the scheme file's text, how it is applied, and whether it overwrites mobile bill summaries.
package kd.bos.workflow.engine.impl.scheme.model;

import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;

public class ImportSchemeParameter {
	private String filename;
	private String number;
	private String name;
	private String schemeContent;
	private ImportType importType;
	private ProcessDiffResult diffResult;
	private Boolean coverSummaryCfg;

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchemeContent() {
		return schemeContent;
	}

	public void setSchemeContent(String schemeContent) {
		this.schemeContent = schemeContent;
	}

	public ImportType getImportType() {
		return importType;
	}

	public void setImportType(ImportType importType) {
		this.importType = importType;
	}

	public void setDiffResult(ProcessDiffResult diffResult) {
		this.diffResult = diffResult;
	}

	public Boolean getCoverSummaryCfg() {
		return coverSummaryCfg;
	}

	public void setCoverSummaryCfg(Boolean coverSummaryCfg) {
		this.coverSummaryCfg = coverSummaryCfg;
	}

	@Override
	public String toString() {
		return filename + ": " + number + " " + name + " (" + importType + (diffResult == null ? "" : ", " + diffResult) + ")";
	}
}
