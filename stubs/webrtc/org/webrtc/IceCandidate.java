/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an ICE candidate line with its m-section, and
 * the maker's extras: the round trip to the TURN server (relay candidates) and the network's
 * adapter type bit (1 ethernet, 2 wifi, 4 cellular, 8 vpn, 16 loopback, 0 unknown).
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final int rttToTurnMs;
    public final int networkType;

    IceCandidate(String sdpMid, int sdpMLineIndex, String sdp, int rttToTurnMs, int networkType) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
        this.rttToTurnMs = rttToTurnMs;
        this.networkType = networkType;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
