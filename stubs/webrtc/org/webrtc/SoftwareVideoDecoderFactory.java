/*
 * Stand-in for the maker's WebRTC build (org.webrtc): software video decoders.
 */
package org.webrtc;

/**
 * Empty here; the library's factory creates decoders and lists supported codecs.
 */
public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
