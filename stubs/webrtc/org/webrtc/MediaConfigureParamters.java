/*
 * Stand-in for the maker's WebRTC build (org.webrtc): switches read from the mediaConfigs JSON
 * object given to PeerConnectionFactory.initialize (absent, unreadable or no JSON: false / 0).
 */
package org.webrtc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MediaConfigureParamters {
    private static boolean flag(String key) {
        try {
            JSONObject json = JSON.parseObject(PeerConnectionFactory.getMediaConfigs());
            return json != null && json.getBooleanValue(key);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int number(String key) {
        try {
            JSONObject json = JSON.parseObject(PeerConnectionFactory.getMediaConfigs());
            return json != null ? json.getIntValue(key) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static boolean webrtcSlsLogEnabled() {
        return flag("webrtcSlsLogEnabled");
    }

    public static int webrtcSlsLogMaxBytes() {
        return number("webrtcSlsLogMaxBytes");
    }

    public static boolean hardwareEncode264Enabled() {
        return flag("hardwareEncode264Enabled");
    }

    public static boolean hardwareDecoder264Enabled() {
        return flag("hardwareDecoder264Enabled");
    }
}
