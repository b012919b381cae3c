/*
 * Lets an implementation answer, per stream id, whether that stream's video should be disabled.
 */
package com.obravex.mediasdk.connection;

/**
 * 媒体流操控器接口
 */
public interface AMRTCMediaStreamController {

    boolean shouldDisableVideo(String streamId);
}
