/*
 * Notifications shared by both transport callbacks: state changes, a registration failure with
 * response details, and reconnect failure.
 */
package com.obravex.mediasdk.transport;

import com.alibaba.fastjson.JSONObject;

public interface AMRTCMediaTransportStateCallback {

    void onConnectState(AMRTCMediaTransportState state);

    //ws register information
    void onRegisterFailed(JSONObject jsonObject);

    //reconnectedFailed
    void onReconnectedFailed();
}
