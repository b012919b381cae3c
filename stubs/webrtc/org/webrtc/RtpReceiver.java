/*
 * Stand-in for the maker's WebRTC build (org.webrtc): named by PeerConnection.Observer.onAddTrack
 * only. The stand-in reports remote media through onAddStream / onRemoveStream.
 */
package org.webrtc;

/**
 * No methods here, unlike the library's receiver with track() and id().
 */
public class RtpReceiver {
    private RtpReceiver() {
    }
}
