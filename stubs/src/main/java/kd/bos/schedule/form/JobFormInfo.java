// Stand-in for the host platform's API (kd.bos.*): a job started from a form: the job, the click class
// called when its task ends, and the pages it belongs to. A plain bean, so that it survives a JSON
// round trip (pages keep it in their cache as JSON).
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {
	private JobInfo jobInfo;
	private String clickClassName;
	private boolean canBackground;
	private String parentPageId;
	private String rootPageId;
	private int timeout;
	private Map<String, Object> params = new HashMap<>();

	public JobFormInfo() {
	}

	public JobFormInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public JobInfo getJobInfo() {
		return jobInfo;
	}

	public void setJobInfo(JobInfo jobInfo) {
		this.jobInfo = jobInfo;
	}

	public String getClickClassName() {
		return clickClassName;
	}

	public void setClickClassName(String clickClassName) {
		this.clickClassName = clickClassName;
	}

	public boolean isCanBackground() {
		return canBackground;
	}

	public void setCanBackground(boolean canBackground) {
		this.canBackground = canBackground;
	}

	public String getParentPageId() {
		return parentPageId;
	}

	public void setParentPageId(String parentPageId) {
		this.parentPageId = parentPageId;
	}

	public String getRootPageId() {
		return rootPageId;
	}

	public void setRootPageId(String rootPageId) {
		this.rootPageId = rootPageId;
	}

	/** Seconds the task may run (0: no limit). */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Custom parameters handed to the forms the click class opens. */
	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
