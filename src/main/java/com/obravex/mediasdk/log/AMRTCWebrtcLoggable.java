/*
 * Singleton that hands WebRTC's internal log messages to AMRTCLogger as events.
 */
package com.obravex.mediasdk.log;

import java.util.HashMap;

import org.webrtc.Loggable;
import org.webrtc.Logging;

public class AMRTCWebrtcLoggable implements Loggable {

    private final static AMRTCWebrtcLoggable instance = new AMRTCWebrtcLoggable();

    public static AMRTCWebrtcLoggable getInstance() {
        return instance;
    }

    private AMRTCWebrtcLoggable() {

    }

    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        // Each message is wrapped under the key "webrtcLog" and sent with tag "conference". The
        // severity and WebRTC's own tag are not passed on.
        HashMap<String, String> params = new HashMap<>();
        params.put("webrtcLog", message);
        AMRTCLogger.event("conference", "webrtcLog", params);
    }
}
