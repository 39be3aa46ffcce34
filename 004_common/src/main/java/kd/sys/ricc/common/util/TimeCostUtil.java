package kd.sys.ricc.common.util;

/**
 * 耗时计算工具类
 */
public class TimeCostUtil {

    private TimeCostUtil() {
    }

    /**
     * 计算耗时
     *
     * @param startMillis 开始时间（毫秒）
     * @param endMillis   结束时间（毫秒）
     * @return 时:分:秒.毫秒，例如 3 分 5.2 秒为 00:03:05.200；结束早于开始时按 0 计
     */
    public static String getUsedTime(long startMillis, long endMillis) {
        long used = Math.max(0L, endMillis - startMillis);
        // Hours are not wrapped at 24, e.g. 90000000 ms gives 25:00:00.000.
        long hours = used / 3600000L;
        long minutes = used / 60000L % 60L;
        long seconds = used / 1000L % 60L;
        long millis = used % 1000L;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }
}
