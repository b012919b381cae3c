/*
 * Stand-in for the maker's WebRTC build (org.webrtc): only the type that VideoCapturer.initialize
 * names; the stand-in's frames carry no pixels and need no texture.
 */
package org.webrtc;

/**
 * Empty with a public constructor; the library's helper comes from a static create().
 */
public class SurfaceTextureHelper {
}
