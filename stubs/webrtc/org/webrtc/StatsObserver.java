/*
 * Stand-in for the maker's WebRTC build (org.webrtc): receiver of legacy stats reports.
 */
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
