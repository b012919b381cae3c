/*
 * Pluggable log sink used by AMRTCLogger, with one method per level plus structured event and
 * record entries.
 */
package com.obravex.mediasdk.log;

import java.util.Map;

public interface AMRTCLoggerPrinter {

    void printInfo(String tag, String msg);

    void printDebug(String tag, String msg);

    void printWarn(String tag, String msg);

    void printError(String tag, String msg, Throwable tr);

    void printEvent(String tag, String eventId, Map<String, String> param);

    void printRecord(String tag, String eventId, Map<String, String> param);

}
