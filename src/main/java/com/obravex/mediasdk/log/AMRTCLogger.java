/*
 * Static logging facade. Once init has installed an AMRTCLoggerPrinter, every call goes to it.
 * Until then, calls fall back to android.util.Log at the matching level.
 */
package com.obravex.mediasdk.log;

import android.util.Log;

import java.util.Map;

public class AMRTCLogger {

    /**
     * Single shared printer for the whole process. Passing null to init restores the Log fallback.
     */
    private static AMRTCLoggerPrinter mAMRTCLoggerPrinter;

    public static void init(AMRTCLoggerPrinter loggerPrinter) {
        mAMRTCLoggerPrinter = loggerPrinter;
    }

    public static void info(String tag, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printInfo(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printDebug(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printWarn(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (mAMRTCLoggerPrinter != null) {
            // A null throwable marks an error logged without an exception.
            mAMRTCLoggerPrinter.printError(tag, msg, null);
        } else {
            Log.e(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printError(tag, msg, tr);
        } else {
            Log.e(tag, msg, tr);
        }
    }

    public static void event(String tag, String eventId, Map<String, String> param) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printEvent(tag, eventId, param);
        } else {
            // The fallback prints only the parameter map at debug level. The eventId is not
            // written, and a null map prints as an empty string.
            Log.d(tag, "event " + (param == null ? "" : param));
        }
    }

    public static void record(String tag, String eventId, Map<String, String> param) {
        if (mAMRTCLoggerPrinter != null) {
            mAMRTCLoggerPrinter.printRecord(tag, eventId, param);
        } else {
            // Falls back exactly like event, so records and events look the same in logcat.
            Log.d(tag, "event " + (param == null ? "" : param));
        }
    }

}
