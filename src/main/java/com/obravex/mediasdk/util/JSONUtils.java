package com.obravex.mediasdk.util;

import android.support.annotation.NonNull;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * json 取值工具类，缺失时返回默认值
 *
 * */
public class JSONUtils {

    /**
     * 获取字符串值
     *
     * @param jObject  json 对象
     * @param key 键
     * @param defaultValue get the jObject default value
     * @return jObject value or default
     */
    public static String getString(JSONObject jObject, String key, String defaultValue)
            throws JSONException {
        if (jObject == null) {
            return defaultValue;
        }
        // A key that is present maps to its stored value, even null; the default only covers a
        // null object or an absent key.
        return jObject.containsKey(key) ? jObject.getString(key) : defaultValue;
    }

    // 获取子对象，不存在时创建并放入
    public static JSONObject getJSONObject(@NonNull JSONObject jObject, String key) {
        // A missing or null child is replaced by a new empty object stored in jObject, so writes
        // to the result show up in jObject.
        JSONObject body = jObject.getJSONObject(key);
        if(body == null){
            body = new JSONObject();
            jObject.put(key,body);
        }
        return body;
    }
}
