/*
 * Stand-in for the maker's WebRTC build (org.webrtc): software video encoders.
 */
package org.webrtc;

/**
 * Empty here; the library's factory creates encoders and lists supported codecs.
 */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
