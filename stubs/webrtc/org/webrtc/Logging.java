/*
 * Stand-in for the maker's WebRTC build (org.webrtc): the engine's log. Messages go to the
 * registered receivers (the accumulated loggable, file sinks) on the logging thread.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static final List<Loggable> sReceivers = new CopyOnWriteArrayList<>();

    static void addReceiver(Loggable receiver) {
        sReceivers.add(receiver);
    }

    static void removeReceiver(Loggable receiver) {
        sReceivers.remove(receiver);
    }

    public static void log(Severity severity, String tag, String message) {
        for (Loggable receiver : sReceivers) {
            receiver.onLogMessage(message, severity, tag);
        }
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    /**
     * One entry without a stack trace here; the library's Logging writes the message, the
     * exception and its stack trace as three entries.
     */
    public static void e(String tag, String message, Throwable e) {
        log(Severity.LS_ERROR, tag, message + ": " + e);
    }
}
