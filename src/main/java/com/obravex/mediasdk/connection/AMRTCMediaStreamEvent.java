/*
 * Names the events a media connection can report, covering network quality and the lifecycle of
 * remote streams: added, removed, subscribed, unsubscribed, and whether data is being received.
 */
package com.obravex.mediasdk.connection;

public enum AMRTCMediaStreamEvent {
    AMRTCMediaConnectionEventNetGrade,
    AMRTCMediaConnectionEventNetWeak,
    AMRTCMediaConnectionEventRemoteStreamAdded,
    AMRTCMediaConnectionEventRemoteStreamRemoved,
    AMRTCMediaConnectionEventRemoteStreamSubscribed,
    AMRTCMediaConnectionEventRemoteStreamSubscribeFailed,
    AMRTCMediaConnectionEventRemoteStreamUnSubscribed,
    AMRTCMediaConnectionEventRemoteStreamUnSubscribeFailed, AMRTCMediaConnectionEventRemoteStreamReceive,
    AMRTCMediaConnectionEventRemoteStreamNotReceive

}
