/*
 * Stand-in for the maker's WebRTC build (org.webrtc): hardware video encoders (textures shared
 * through the given EGL context, which the stand-in does not need).
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * Both flags are ignored here; the library's factory uses them to choose which hardware
     * encoders and H.264 profiles it offers.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
    }
}
