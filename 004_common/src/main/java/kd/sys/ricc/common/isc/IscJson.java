/*
 * Parses flow-definition JSON with fastjson, keeping field order, and then copies the result
 * recursively into JDK collections, so maps and lists come back as LinkedHashMap and ArrayList.
 * toObject is the entry point; toPlain walks maps and lists depth-first.
 */
package kd.sys.ricc.common.isc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 集成服务流程定义 json 的解析
 */
public class IscJson {

    private IscJson() {
    }

    /**
     * 解析为 Java 集合：对象为 LinkedHashMap（保持原有顺序），数组为 ArrayList，其他值不变
     */
    public static Object toObject(String json) {
        return toPlain(JSON.parse(json, Feature.OrderedField));
    }

    private static Object toPlain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are turned into text with String.valueOf before the value is converted
                // recursively.
                map.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(toPlain(item));
            }
            return list;
        }
        // Scalars such as strings, numbers, booleans and null pass through unchanged.
        return value;
    }
}
