/*
 * Pairs one stream with the operation done on it, where the operation is meant to be one of the
 * four action strings declared here, though the field accepts any string. toString prints both
 * fields, relying on the stream's own toString.
 */
package com.obravex.mediasdk.connection;

import com.obravex.mediasdk.stream.AMRTCMediaStream;

import java.io.Serializable;

/**
 * 流操作的行为类型
 */
public class AMRTCMediaStreamAction implements Serializable {

    // 订阅到的远端流操作类型
    public static final String MEDIA_ACTION_SUBSCRIBE = "subscribe";
    // 取消订阅的远端流操作类型
    public static final String MEDIA_ACTION_UNSUBSCRIBE = "unSubscribe";
    // 发布流操作类型
    public static final String MEDIA_ACTION_PUBLISH = "publish";
    // 取消发布的流操作类型
    public static final String MEDIA_ACTION_UNPUBLISH = "unPublish";

    // 流操作类型
    public String mediaAction;
    // 流
    public AMRTCMediaStream mediaStream;


    /**
     * Stores both arguments as given, with no check that action is one of the constants.
     */
    public AMRTCMediaStreamAction(String action, AMRTCMediaStream stream) {
        this.mediaAction = action;
        this.mediaStream = stream;
    }

    @Override
    public String toString() {
        return "AMRTCMediaStreamAction{" +
                "mediaAction='" + mediaAction + '\'' +
                ", mediaStream=" + mediaStream +
                '}';
    }
}
