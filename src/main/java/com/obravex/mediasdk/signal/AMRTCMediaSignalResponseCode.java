package com.obravex.mediasdk.signal;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Codes the server sends in a response's responseCode. The signaling connection passes any value
 * other than 200 to getSignalResponseError and does nothing else with that response.
 */
public class AMRTCMediaSignalResponseCode {
    /**
     * Source retention only, so the marker leaves no trace in compiled classes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AMRTCMediaSignalErrorCode{

    }

    // Response code, 200 -> OK
    public static final int SignalMediaResponseCodeOK = 200;
    // 401 -> Invalid element
    public static final int SignalMediaResponseCodeInvalidElement = 401;
    // 402 -> Missing mandatory element
    public static final int SignalMediaResponseCodeMissingMandatoryElement = 402;
    // 403 -> Application not found
    public static final int SignalMediaResponseCodeApplicationNotFound = 403;
    // 404 -> Session not found
    public static final int SignalMediaResponseCodeSessionNotFound = 404;
    // 405 -> Session conflict
    public static final int SignalMediaResponseCodeSessionConflict = 405;
    // 421 -> Unexpected jsep type
    public static final int SignalMediaResponseCodeJsepUnexpectedType = 421;
    // 422 -> jsep SDP parse failed
    public static final int SignalMediaResponseCodeJsepSdpParseFailed = 422;
    // 423 -> Invalid codec
    public static final int SignalMediaResponseCodeInvalidCodec = 423;
    // 432 -> Video room full
    public static final int SignalMediaResponseCodeVideoRoomFull = 432;
    // 431 -> Room locked
    public static final int SignalMediaResponseCodeRoomLocked = 431;
    // 434 -> Room not exist
    public static final int SignalMediaResponseCodeRoomNotExist = 434;
}
