/*
 * Contract for one integration-initialization sub-task: it holds an id, a name, a numeric status,
 * a message buffer and start and end times, and offers isOver to skip finished tasks and execute
 * to run the task.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.Date;

/**
 * Description: 集成初始化子任务
 * 每个子任务对应方案配置分录中的一行（id 即分录id），状态：1待执行 2执行中 3已完成 4异常
 */
public interface Action {

    Long getId();

    void setId(Long id);

    String getName();

    void setName(String name);

    int getStatus();

    void setStatus(int status);

    StringBuilder getMsg();

    void setMsg(StringBuilder msg);

    Date getStartTime();

    void setStartTime(Date startTime);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * 是否已完成，已完成的子任务不再执行
     */
    boolean isOver();

    /**
     * 执行子任务
     */
    void execute();
}
