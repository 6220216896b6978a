// Stand-in for the Kingdee Cosmic platform: JSON serialization of objects and data rows.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** A raw list, so a raw element class (Map.class) serves List<Map<String, Object>> both assigned and cast. */
    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> type) {
        return JSON.parseArray(json, type);
    }
}
