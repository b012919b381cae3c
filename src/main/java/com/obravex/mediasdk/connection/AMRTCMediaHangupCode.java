/*
 * Named int constants for hang-up reasons, of the kind onHangUp carries, grouped by name into
 * signaling, ICE and server-kick cases; the final class holds only constants.
 */
package com.obravex.mediasdk.connection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 会议挂掉的错误码
 */
public final class AMRTCMediaHangupCode {

    public static final int AMRTCMediaHangupCodeSignalOK = 200;

    public static final int AMRTCMediaHangupCodeSignalRegisterFailed = 10001;
    public static final int AMRTCMediaHangupCodeSignalReconnectFailed = 10002;

    public static final int AMRTCMediaHangupCodeIceCheckingFailed = 601;
    public static final int AMRTCMediaHangupCodeIceDtlsFailed = 602;
    public static final int AMRTCMediaHangupCodeIceMediaTimeOut = 603;

    public static final int AMRTCMediaHangupCodeKickedByServer = 606;


    /**
     * Kept in source only, so it leaves no trace in class files.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RTCMediaHangupCode {

    }
}
