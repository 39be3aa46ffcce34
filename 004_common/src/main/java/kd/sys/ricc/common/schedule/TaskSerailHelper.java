/*
 * Stores, checks and removes task markers in a shared distributed cache, keyed per account, so
 * callers can tell whether a named task, such as one of the listed task keys, is currently
 * recorded. Markers expire after DEFAULT_TIMEOUT if never deleted.
 */
package kd.sys.ricc.common.schedule;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public class TaskSerailHelper {
    private TaskSerailHelper() {

    }

    /**
     * @param taskKey 任务标识
     * @Return 将任务标识加入redis
     */
    public static void putTaskKey(String taskKey) {
        // Null keys fail fast with NullPointerException in all three public methods.
        if (taskKey == null) {
            throw new NullPointerException();
        }
        cache.put(wrapTaskKey(taskKey), taskKey, DEFAULT_TIMEOUT);
    }

    public static boolean taskExist(String taskKey) {
        if (taskKey == null) {
            throw new NullPointerException();
        }

        return cache.contains(wrapTaskKey(taskKey));
    }


    /**
     * @param taskKey 传入待删除的任务标识
     * @Return 将任务标识从redis中删除
     */
    public static void taskKeyDelete(String taskKey) {
        if (taskKey == null) {
            throw new NullPointerException();
        }
        cache.remove(wrapTaskKey(taskKey));
    }

    /**
     * Prefixing the current account id keeps equal task keys from different accounts apart; e.g.
     * account A1 and SCHEME_IMPORT_TASK give A1scheme_import_taskricconcekey.
     */
    private static String wrapTaskKey(String taskKey) {
        return RequestContext.get().getAccountId() + taskKey + RICC_ONCE_KEY;
    }

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().
            getDistributeSessionlessCache();
    /**
     * 锁最大的时间1800秒即30分钟
     */
    private static final int DEFAULT_TIMEOUT = 1800;
    /**
     * 唯一标示
     */
    public static final String RICC_ONCE_KEY = "ricconcekey";

    public static final String SCHEME_IMPORT_TASK = "scheme_import_task";

    public static final String ONEKEY_PACKET_TASK = "onekey_packet_task";

    public static final String METADATA_PACKET_TASK = "ricc_metadata_packet_task";

}
