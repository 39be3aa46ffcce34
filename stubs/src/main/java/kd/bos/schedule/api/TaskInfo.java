// Stand-in for the host platform's API (kd.bos.*): what the scheduler knows of a task at the moment it
// is queried (status, progress, description, custom data as JSON text, failure).
package kd.bos.schedule.api;

public class TaskInfo {
	public static final String SCHEDULED = "SCHEDULED";
	public static final String RUNNING = "RUNNING";
	public static final String COMPLETED = "COMPLETED";
	public static final String FAILED = "FAILED";

	private final String id;
	private final String status;
	private final int progress;
	private final String desc;
	private final String data;
	private final String failureReason;
	private final long dispachTime;

	public TaskInfo(String id, String status, int progress, String desc, String data, String failureReason,
			long dispachTime) {
		this.id = id;
		this.status = status;
		this.progress = progress;
		this.desc = desc;
		this.data = data;
		this.failureReason = failureReason;
		this.dispachTime = dispachTime;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public String getDesc() {
		return desc;
	}

	/** The task's custom data, as JSON text (null when it has none). */
	public String getData() {
		return data;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public long getDispachTime() {
		return dispachTime;
	}

	public boolean isTaskEnd() {
		return COMPLETED.equals(status) || FAILED.equals(status);
	}

	public boolean isFailure() {
		return FAILED.equals(status);
	}
}
