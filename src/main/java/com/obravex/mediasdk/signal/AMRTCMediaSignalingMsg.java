/*
 * Serializable record pairing a JSON signaling message with its send time and request id; the
 * constructor stores all three as given.
 */
package com.obravex.mediasdk.signal;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class AMRTCMediaSignalingMsg implements Serializable {
    public JSONObject msg;
    public long sendTime;
    public String requestId;

    public AMRTCMediaSignalingMsg(JSONObject msg, long sendTime, String requestId) {
        this.msg = msg;
        this.sendTime = sendTime;
        this.requestId = requestId;
    }
}
