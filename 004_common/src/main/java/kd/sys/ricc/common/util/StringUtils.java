/*
 * Helpers for emptiness and blankness checks, equality, joining, whitespace removal, URL tests and
 * digit tests. The two patterns are compiled once and shared; Pattern objects are immutable and
 * can be used from several threads.
 */
package kd.sys.ricc.common.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 * 所有判断都允许传入 null。
 */
public class StringUtils {

    /**
     * http/https 地址：协议、主机、可选端口，其后可带路径、查询或锚点
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^https?://[^\\s/?#:]+(:\\d{1,5})?([/?#]\\S*)?$",
        Pattern.CASE_INSENSITIVE);

    /**
     * 空白字符：空格、制表符、回车、换行等
     */
    private static final Pattern BLANK_PATTERN = Pattern.compile("\\s+");

    private StringUtils() {
    }

    /**
     * 是否为 null 或空串
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * 是否为 null 或文本只含空白；非字符对象按其 toString 判断
     */
    public static boolean isBlank(Object obj) {
        // String.trim strips only characters up to U+0020, so a non-breaking space still counts as
        // content.
        return obj == null || obj.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }

    /**
     * 比较两个字符串，两者都为 null 时相等
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * 用分隔符连接数组元素，null 元素按空串处理；数组为 null 时返回 null
     */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            // A null separator joins with nothing; for example, [a, null, b] with "," gives
            // "a,,b", and with null gives "ab".
            if (i > 0 && separator != null) {
                result.append(separator);
            }
            if (array[i] != null) {
                result.append(array[i]);
            }
        }
        return result.toString();
    }

    /**
     * 去掉所有空白字符（空格、制表符、回车、换行）；null 返回空串
     */
    public static String replaceBlank(String str) {
        if (str == null) {
            return "";
        }
        return BLANK_PATTERN.matcher(str).replaceAll("");
    }

    /**
     * 是否为 http/https 地址（前后空白不计），例如 http://127.0.0.1:8080/ierp
     */
    public static boolean isUrl(String str) {
        return str != null && URL_PATTERN.matcher(str.trim()).matches();
    }

    /**
     * 是否只由数字组成；null 或空串不是数字
     */
    public static boolean isNumeric(CharSequence str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            // Character.isDigit accepts any Unicode digit, such as full-width digits, but no sign
            // or decimal point, so "-1" returns false.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
