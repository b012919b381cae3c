/*
 * Receives app-level JSON messages plus the shared transport state notifications.
 */
package com.obravex.mediasdk.transport;

import com.alibaba.fastjson.JSON;

public interface AMRTCMediaTransportAppCallback extends AMRTCMediaTransportStateCallback{

    void OnReceiveAppMessage(JSON message);
}
