/*
 * Stand-in for the maker's WebRTC build (org.webrtc): receiver of the engine's log messages.
 */
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
