/*
 * Renderer event type that adds nothing to WebRTC's RendererEvents.
 */
package com.obravex.mediasdk.render;

import org.webrtc.RendererCommon;

public interface AMRTCRenderEvents extends RendererCommon.RendererEvents {


}
