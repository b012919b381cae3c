/*
 * Callback interface through which the signaling layer reports connection results, incoming remote
 * SDP, call events such as ring, answer and hangup, stream changes, network quality and video
 * on/off notices. Most events carry their details as a fastjson JSONObject, and a few carry only a
 * boolean flag.
 */
package com.obravex.mediasdk.signal;

import com.alibaba.fastjson.JSONObject;

import org.webrtc.SessionDescription;

/**
 *
 * 信令连接回调
 */

public interface AMRTCMediaSignalingConnectionCallback {
    void connectSignaling(boolean isSuccess);

    /**
     * The remote description arrives as separate sdp and type strings. answerSignaling gets a
     * ready SessionDescription instead.
     */
    void getRemoteSdp(String sdp, String type, JSONObject extend);

    void getStreamChange(JSONObject extend, boolean check);

    void ringSignaling(JSONObject extend);

    void answerSignaling(SessionDescription sdp);

    void getSignalResponseError(JSONObject errorRes);

    void hangupSignaling(JSONObject extend, boolean check);

    void signalingConnectedFailed(JSONObject extend);

    void onNetGrade(JSONObject extend);

    void onNetWeak(JSONObject extend);

    void onCloseVideo(JSONObject extend);

    void onOpenVideo(JSONObject extend);

    void onGetSignalStateToSls(JSONObject extend);

    void onGetSignalChannelOpenState(boolean isOpen);
}
