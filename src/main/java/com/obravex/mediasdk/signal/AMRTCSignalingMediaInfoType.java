/*
 * String constants for the media info kinds exchanged over signaling: ICE candidates and
 * readiness, ring, network status, grade and weakness, stream add and remove, DTMF, video close
 * and open, attach and keepalive. Callers compare incoming type strings against these exact,
 * case-sensitive values.
 */
package com.obravex.mediasdk.signal;

public final class AMRTCSignalingMediaInfoType {

    //media Info

    public static final String MEDIA_CANDIDATE = "candidate";
    public static final String MEDIA_ICEREADY = "iceReady";
    public static final String MEDIA_RING = "ring";
    public static final String MEDIA_NETWORK_STATUS = "networkStatus";
    public static final String MEDIA_NEW_STREAM = "newStream";
    public static final String MEDIA_REMOVE_STREAM = "removeStream";
    public static final String MEDIA_DTMF = "dtmf";
    public static final String MEDIA_NETGRADE = "netGrade";
    public static final String MEDIA_NETWEAK = "netWeak";
    public static final String MEDIA_CLOSE_VIDEO = "closeVideo";
    public static final String MEDIA_OPEN_VIDEO = "openVideo";
    public static final String MEDIA_ATTACH = "attach";
    public static final String MEDIA_KEEP_ALIVE = "keepalive";
}
