package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

/**
 * 信令连接与事件回调
 */
public interface AMRTCMediaConnectionEventCallback {

    /**
     * 信令通道事件回调，通知更新信令连接状态
     *
     * @param event 信令通道连接状态
     */
    void onRTCConnectionEvent(AMRTCMediaConnectionEvent event);

    /**
     * 获取到远端音视频流的回调
     *
     * @param streamEvent 远端音视频流的流事件
     * @param stream      远端音视频流
     */
    void onStreamEvent(AMRTCMediaStreamEvent streamEvent, AMRTCMediaStream stream);

    /**
     * datachannel data数据回调
     *
     * @param data 服务器下发的数据
     */
    void onData(String data);

    /**
     * 收到媒体链路的响铃状态消息的回调
     *
     * @param isRing true，测媒体链路已经响铃回调
     */
    void onRing(boolean isRing);

    /**
     * 呼叫状态变化通知回调，主要在媒体链路停止后会收到此回调
     *
     * @param code           挂断原因码值
     * @param disconnectDesc 挂断原因描述通知
     */
    void onHangUp(int code, String disconnectDesc);

    /**
     * 信令通道信令下发错误的回调
     *
     * @param error       错误码描述
     * @param description 错误详述
     */
    void onSignalError(int error, String description);

    /**
     * webrtc消息回调，默认不处理
     *
     * @param message 消息码
     */
    default void onWebRtcMsg(int message) {
    }
}
