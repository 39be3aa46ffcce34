/*
 * Static helpers that coerce loosely typed control values into a boolean or into text.
 */
package kd.sys.ricc.common.util;

/**
 * 对象转换工具类
 * 管控配置的值可能来自动态对象，也可能来自缓存的 json，类型不固定，统一在这里转换。
 */
public class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * 转为布尔值：null 为 false；布尔值原样返回；数字非 0 为 true；文本 "true"（不分大小写）或 "1" 为 true
     */
    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // intValue truncates, so 0.5 becomes 0 and reads as false.
            return ((Number) value).intValue() != 0;
        }
        // Any other type is judged by its trimmed text; for example, " TRUE " is true and "yes" is
        // false.
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 转为文本，null 返回 null
     */
    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
