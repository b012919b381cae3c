/*
 * Receives media-topic messages and the registered sid, plus the shared transport state
 * notifications.
 */
package com.obravex.mediasdk.transport;

import com.alibaba.fastjson.JSONObject;

public interface AMRTCMediaTransportMediaCallback  extends AMRTCMediaTransportStateCallback{

    void onReceiveMediaMessage(JSONObject message);

    void onMediaSid(String sid);
}
