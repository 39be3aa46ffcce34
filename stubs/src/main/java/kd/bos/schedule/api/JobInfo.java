// Stand-in for the host platform's API (kd.bos.*): a job to dispatch: its task class, parameters and
// the user it runs as. A plain bean, so that it survives a JSON round trip.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
	private String name;
	private JobType jobType;
	private long runByUserId;
	private long runByOrgId;
	private Lang runByLang;
	private String taskClassname;
	private String appId;
	private Map<String, Object> params = new HashMap<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public long getRunByUserId() {
		return runByUserId;
	}

	public void setRunByUserId(long runByUserId) {
		this.runByUserId = runByUserId;
	}

	public void setRunByUserId(String runByUserId) {
		this.runByUserId = runByUserId == null || runByUserId.isEmpty() ? 0L : Long.parseLong(runByUserId);
	}

	public long getRunByOrgId() {
		return runByOrgId;
	}

	public void setRunByOrgId(long runByOrgId) {
		this.runByOrgId = runByOrgId;
	}

	public Lang getRunByLang() {
		return runByLang;
	}

	public void setRunByLang(Lang runByLang) {
		this.runByLang = runByLang;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
