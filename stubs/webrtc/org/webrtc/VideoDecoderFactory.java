/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a source of video decoders. The
 * stand-in moves blank frames without coding them, so a factory only names its kind.
 */
package org.webrtc;

public interface VideoDecoderFactory {
    /** Whether the codecs come from the hardware. */
    boolean isHardware();
}
