package com.obravex.mediasdk.connection;

/**
 * Reordering these constants changes their ordinal values and any switch over them, so add new
 * events at the end.
 */
public enum AMRTCMediaConnectionEvent {

    // 链路层配置
    // 与服务器连接成功
    AMRTCMediaConnectionEventConnected,
    // 与服务器连接失败
    AMRTCMediaConnectionEventConnectedFailed,
    // 与服务器连接断开
    AMRTCMediaConnectionEventDisconnected,

    // 信令通道连接成功
    AMRTCMediaConnectionSignalingChannelStateOpen,
    // 信令通道关闭连接
    AMRTCMediaConnectionSignalingChannelStateClose,

    // dataChannelConfig
    // dataChannel 连接成功
    AMRTCMediaConnectionEventDataChannelConnected,

    // dataChannel 连接失败
    AMRTCMediaConnectionEventDataChannelConnectedFailed,

    // signaling
    // MediaNegotiation 建立成功
    AMRTCMediaConnectionEventMediaNegotiationSuccess,
    // MediaNegotiation 建立失败
    AMRTCMediaConnectionEventMediaNegotiationFailed,


    // 收到answer
    AMRTCMediaConnectionEventAnswer,
}
