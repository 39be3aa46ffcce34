// Stand-in for the host platform's API (kd.bos.*): the scheduler. A dispatched job's task class is
// created by name and run on its own worker thread; its status, progress, description and custom data
// are kept here (getTaskDao updates them) and read back as TaskInfo. A task's exception fails it with
// the reason. The end is printed as "[task] <name> ended: <status> ...".
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public final class ExecutorService {
	private static final Log LOG = LogFactory.getLog(ExecutorService.class);
	private static final ExecutorService INSTANCE = new ExecutorService();
	private final Map<String, Task> tasks = new ConcurrentHashMap<>();
	private final ObjectFactory objectFactory = new ObjectFactory();

	/** A task's state while it is known to the scheduler. */
	private static final class Task {
		final String id;
		final String name;
		final long dispatchTime = System.currentTimeMillis();
		final CountDownLatch end = new CountDownLatch(1);
		volatile String status = TaskInfo.SCHEDULED;
		volatile int progress;
		volatile String desc;
		volatile String data;
		volatile String failureReason;

		Task(String id, String name) {
			this.id = id;
			this.name = name;
		}

		TaskInfo info() {
			return new TaskInfo(id, status, progress, desc, data, failureReason, dispatchTime);
		}
	}

	private ExecutorService() {
	}

	public static ExecutorService getInstance() {
		return INSTANCE;
	}

	public ObjectFactory getObjectFactory() {
		return objectFactory;
	}

	/** Starts the job's task on a worker thread; returns the task id. */
	public String dispatch(JobInfo job) {
		Task task = new Task(String.valueOf(DB.genGlobalLongId()), job.getName());
		tasks.put(task.id, task);
		RequestContext context = RequestContext.get();
		// the job's parameters are kept as JSON, as the host keeps them with the job
		Map<String, Object> params = job.getParams() == null ? new HashMap<>() : JSON.parseObject(json(job.getParams()));
		Thread worker = new Thread(() -> run(task, job.getTaskClassname(), context, params), "task-" + task.id);
		worker.setDaemon(true);
		worker.start();
		return task.id;
	}

	private void run(Task task, String className, RequestContext context, Map<String, Object> params) {
		try {
			task.status = TaskInfo.RUNNING;
			AbstractTask executor = (AbstractTask) TypesContainer.createInstance(className);
			executor.setTaskId(task.id);
			executor.execute(context, params);
			task.progress = 100;
			task.status = TaskInfo.COMPLETED;
		} catch (Throwable e) {
			LOG.error("task " + task.name + " failed", e);
			task.failureReason = e.getMessage() != null ? e.getMessage() : e.toString();
			task.status = TaskInfo.FAILED;
		} finally {
			StringBuilder line = new StringBuilder("[task] ").append(task.name).append(" ended: ").append(task.status);
			if (task.failureReason != null) {
				line.append(' ').append(task.failureReason);
			} else if (task.data != null) {
				line.append(' ').append(task.data);
			}
			Host.out(line.toString());
			task.end.countDown();
		}
	}

	/** The task as it stands now; null when the id is unknown. */
	public TaskInfo query(String taskId) {
		Task task = taskId == null ? null : tasks.get(taskId);
		return task == null ? null : task.info();
	}

	/** Waits up to {@code millis} (0: without limit) for the task's end; true when it has ended. */
	public boolean await(String taskId, long millis) {
		Task task = taskId == null ? null : tasks.get(taskId);
		if (task == null) {
			return false;
		}
		try {
			if (millis <= 0) {
				task.end.await();
				return true;
			}
			return task.end.await(millis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static String json(Map<String, Object> data) {
		return JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect);
	}

	/** Gives the scheduler's data access objects. */
	public static final class ObjectFactory {
		private final TaskDao taskDao = new TaskDao();

		public TaskDao getTaskDao() {
			return taskDao;
		}
	}

	/** Writes a running task's progress and custom data. */
	public static final class TaskDao {
		public void updateProgress(String taskId, int progress, String desc, Map<String, Object> customData) {
			Task task = INSTANCE.tasks.get(taskId);
			if (task == null) {
				return;
			}
			task.progress = progress;
			task.desc = desc;
			if (customData != null) {
				task.data = json(customData);
			}
		}

		public void updateCustomData(String taskId, Map<String, Object> customData) {
			Task task = INSTANCE.tasks.get(taskId);
			if (task != null) {
				task.data = customData == null ? null : json(customData);
			}
		}
	}
}
