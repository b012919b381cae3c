/*
 * Stand-in for the maker's WebRTC build (org.webrtc): results of create/set description calls,
 * delivered on the peer connection's own thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
