/*
 * Stand-in for the maker's WebRTC build (org.webrtc): named by PeerConnection.Observer.onTrack
 * only. The stand-in negotiates one m-section per media kind (Plan B), so it never makes one.
 */
package org.webrtc;

/**
 * No methods here, unlike the library's transceiver with getMid, getSender and getReceiver.
 */
public class RtpTransceiver {
    private RtpTransceiver() {
    }
}
