/*
 * Cache keys for a scheduled job: its form info, its task id, and flags for whether it has started
 * and finished.
 */
package kd.sys.ricc.common.constant;

public class ScheduleConstant {

    public static final String CACHEKEY_JOBFORMINFO = "ricc_jobforminfo";

    public static final String CACHEKEY_TASKID = "ricc_taskid";

    public static final String CACHEKEY_ISSTART = "isstart";

    public static final String CACHEKEY_ISFINISHED = "isfinished";
}
