/*
 * Collects audio, video and bandwidth-estimation statistics as loose key/value maps and renders
 * them as JSON through fastjson.
 */
package com.obravex.mediasdk.connection;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMRTCStats {

    public List<Map<String, Object>> audioStats;
    public List<Map<String, Object>> videoStats;
    public Map<String, Object> videoBwe;

    /**
     * All three containers start empty rather than null, so callers can add to them straight away.
     */
    public AMRTCStats() {
        audioStats = new ArrayList<>();
        videoStats = new ArrayList<>();
        videoBwe = new HashMap<>();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
