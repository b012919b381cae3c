package com.obravex.mediasdk.connection;

/**
 * RTCMediaConnection的模式
 */
public enum AMRTCMediaConnectionMode {

    /**
     * RTCMediaConnection为客户端模式
     */
    AMRTCMediaConnectionModeClient,

    /**
     * RTCMediaConnection为服务端模式
     */
    AMRTCMediaConnectionModeServer,
}
