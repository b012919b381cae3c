/*
 * Static helpers: a random UUID string, and a map lookup that falls back to a default.
 */
package com.obravex.mediasdk.util;

import java.util.Map;
import java.util.UUID;

/**
 * 通用工具：唯一 id、带默认值的取值
 */
public class AMRTCUtils {

    /**
     * Request, message and default stream ids.
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The value under key, or defaultValue when the map is null or holds no value for it.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        V value = map.get(key);
        // A key mapped to null counts as missing, so the default is returned for it too.
        return value != null ? value : defaultValue;
    }
}
