/*
 * Listener that receives a statistics group as a single string.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCStatsGroupListener {

    void onGetStatsGroup(String group);
}
