/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a source of video decoders. The
 * stand-in moves blank frames without coding them, so a factory is only a type to hand on.
 */
package org.webrtc;

/**
 * Empty here; the library's interface declares createDecoder.
 */
public interface VideoDecoderFactory {
}
