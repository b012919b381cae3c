/*
 * String constants naming the request commands carried in signaling messages. The class is final
 * and has only static constants, so it serves as a namespace for these values.
 */
package com.obravex.mediasdk.signal;

/**
 * 信令请求的文本指令
 */
public final class AMRTCRequestType {
    public static final String REQUEST_CREATE = "create";
    public static final String REQUEST_INVITE = "invite";
    public static final String REQUEST_ANSWER = "answer";
    public static final String REQUEST_HANGUP = "hangup";
    public static final String REQUEST_SUBSCRIBE = "subscribe";
    public static final String REQUEST_UNSUBSCRIBE = "unsubscribe";
    public static final String REQUEST_INFO = "info";
    public static final String REQUEST_MODIFY = "modify";
}
