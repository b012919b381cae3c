/*
 * Installs a printer that records what it gets through AMRTCLogger.init before each test, and
 * removes it with init(null) afterwards. The tests drive a connection through ConnectionTestBase
 * and check what reaches the printer: formatted log lines, events with their params, and engine
 * log lines forwarded as "webrtcLog" events. After init(null), messages go to Android's log, which
 * ShadowLog exposes.
 */
package com.obravex.mediasdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMRTCLoggerTest extends ConnectionTestBase {

    /** "level tag message" lines, and the events' params by event id. */
    private final List<String> mLines = new CopyOnWriteArrayList<>();
    /**
     * Entries keep duplicates and order, and compare by both event id and params map.
     */
    private final List<Map.Entry<String, Map<String, String>>> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void installPrinter() {
        AMRTCLogger.init(new AMRTCLoggerPrinter() {
            @Override
            public void printInfo(String tag, String msg) {
                mLines.add("I " + tag + " " + msg);
            }

            @Override
            public void printDebug(String tag, String msg) {
                mLines.add("D " + tag + " " + msg);
            }

            @Override
            public void printWarn(String tag, String msg) {
                mLines.add("W " + tag + " " + msg);
            }

            @Override
            public void printError(String tag, String msg, Throwable tr) {
                // The throwable is dropped, so error lines are compared by message alone.
                mLines.add("E " + tag + " " + msg);
            }

            @Override
            public void printEvent(String tag, String eventId, Map<String, String> param) {
                mEvents.add(Map.entry(eventId, param));
            }

            @Override
            public void printRecord(String tag, String eventId, Map<String, String> param) {
            }
        });
    }

    @After
    public void removePrinter() {
        // AMRTCLogger.init sets static state, so leaving the printer installed would feed these
        // lists from later tests.
        AMRTCLogger.init(null);
    }

    @Test
    public void printerGetsSdkLogsAndEvents() {
        join("m1").connection.setAudioEnable(false);

        // The trailing space is part of the exact line the SDK prints.
        assertTrue(mLines.contains("I AMRTCMediaConnection connectSignaling success "));
        assertTrue(mEvents.stream().anyMatch(e -> e.getKey().equals("ConnectionConfig")
                && "stand-in-1.0".equals(e.getValue().get("webrtcVersion"))));
        // Map.entry equality needs both the id and a params map of exactly {enable=false}.
        assertTrue(mEvents.contains(Map.entry("AudioEnable", Map.of("enable", "false"))));

        AMRTCLogger.init(null);
        // After init(null) the count must not grow, which shows the printer is no longer called;
        // the message shows up in ShadowLog under its tag instead.
        int lines = mLines.size();
        AMRTCLogger.warn("AMRTCLoggerTest", "to logcat");
        assertEquals(lines, mLines.size());
        assertTrue(ShadowLog.getLogsForTag("AMRTCLoggerTest").stream().anyMatch(l -> l.msg.equals("to logcat")));
    }

    @Test
    public void engineLogsArriveAsWebrtcLogEvents() {
        // The media config switches on forwarding of engine logs, capped in bytes.
        join("m1", config().mediaConfigs("{\"webrtcSlsLogEnabled\":true,\"webrtcSlsLogMaxBytes\":100000}"));

        // Waits until the peer connection's creation, logged by the engine, arrives as an event.
        await("engine log", () -> mEvents.stream().anyMatch(e -> e.getKey().equals("webrtcLog")
                && "Creating peer connection".equals(e.getValue().get("webrtcLog"))));
    }
}
