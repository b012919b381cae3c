/*
 * Callback that receives a filled AMRTCStats snapshot.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCStatsCollectorCallback {

    void onStatsDelivered(AMRTCStats stats);

}
