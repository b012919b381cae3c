/*
 * Callback for a one-off stats request that reports success together with WebRTC StatsReport
 * entries.
 */
package com.obravex.mediasdk.connection;

import org.webrtc.StatsReport;

public interface AMRTCStatsCallback {

    void onCompleted(boolean success, StatsReport[] reports);

}
