/*
 * Progress reporter for adding rows to a transfer packet that also publishes the processed and
 * total counts.
 */
package kd.sys.ricc.common.schedule.addpacket;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.ExecutorService;
import kd.sys.ricc.common.schedule.ProgressBack;

/***
 * 添加到传输包的进度条配置
 */
public class AddPacketProgress extends ProgressBack {

    public AddPacketProgress(String taskId) {
        super(taskId);
    }

    @Override
    public void feedbackProgress(int total, int complete) {
        // 计算进度，complete完成数
        calculateProgress(total, complete);
        // Counts are stored as strings because AddTaskClick casts them to String; e.g. total 10
        // and complete 4 give progress 40, custData total "10" and complete "4", and a description
        // showing 4/10.
        this.custData.put("total", String.valueOf(total));
        this.custData.put("complete", String.valueOf(complete));
        this.desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s 张单据",
                "AddPacketProgress_2", "sys-ricc-common", new Object[]{}), complete, total);
        // 调度任务反馈，反馈成功提示
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(taskId, progress, desc, custData);

    }

}
