/*
 * Stand-in for the maker's WebRTC build (org.webrtc): hardware video decoders (textures shared
 * through the given EGL context, which the stand-in does not need).
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
