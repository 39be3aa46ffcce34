/*
 * Reports a transfer task's progress to the schedule task store. The constructor seeds the
 * inherited custData map with the task id. feedbackProgress recomputes progress, refreshes the
 * counts and description, and writes them out. feedbackTitle optionally adds a title and writes
 * the current state again.
 */
package kd.sys.ricc.common.schedule.transfer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.common.schedule.ProgressBack;

public class TransferPacketProgress extends ProgressBack {
	private String descTypeName;

	public TransferPacketProgress(String taskId, String descTypeName) {
		super(taskId);
		this.descTypeName=descTypeName;
		this.custData.put("taskid", this.taskId);
	}

	public void feedbackProgress(int total,int selectPacket,int completeSdp,int complete) {
		// The inherited calculateProgress derives progress from completeSdp out of total, so it
		// must run before updateProgress below reads the progress field.
		calculateProgress(total,completeSdp);
		custData.put("total", String.valueOf(total));
		custData.put("selectPacket", String.valueOf(selectPacket));//已选致信单
		custData.put("completesdp", String.valueOf(completeSdp));
		custData.put("complete", String.valueOf(complete));
		// The description shows processed against total, followed by the type name; for example,
		// completeSdp 3 and total 10 format as 3/10.
		desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s %3$s个", "TransferPacketProgress_3", "sys-ricc-common", new Object[0]), completeSdp,total, descTypeName);
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
	}

	public void feedbackTitle(String title) {
		if (!StringUtils.isBlank(title)) {
			custData.put("title", title);
		}
		// The write happens even when the title is blank, so progress, desc and custData are
		// stored again with their current values.
		ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);
		
	}
}
