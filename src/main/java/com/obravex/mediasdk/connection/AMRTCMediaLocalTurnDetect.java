/*
 * Finds which public addresses and TURN relays this device can reach by gathering ICE candidates
 * on a throwaway peer connection and reporting them once to a completion handler. The constructor
 * starts the media factory, and a detect request made before onInitSuccess is stored and rerun
 * when the factory is ready. Each detection offers audio and sets the offer locally so webrtc
 * gathers candidates, and DetectObserver sorts each candidate into the public, relay or
 * local-address results. Reporting happens in onDetectSuccess, reached through enough candidates,
 * a null candidate or the timers, and it may call release, after which the executor is shut down
 * and no factory remains.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.util.AMRTCUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 本地turn侦测功能
 */
public class AMRTCMediaLocalTurnDetect implements AMRTCMediaFactory.OnFactoryInitListener {

    private static final String LOG_TAG = "mediaLocalTurnDetect";
    private AMRTCMediaFactory mMediaFactory;
    /**
     * The pending timer task: first the two-second check, then, if that found nothing, the
     * three-second one.
     */
    private ScheduledFuture mTimeCounter;
    private final ScheduledExecutorService mExecutor;
    private AMRTCDetectCompletionHandler mDetectCompletionHandler;
    private PeerConnection mPeerConnection;
    /**
     * Replaced with fresh lists at each detection start; the handler receives these objects
     * directly.
     */
    private List<AMRTCDetectPublicInfo> mPublicIpList;
    private List<AMRTCDetectRelayInfo> mRelayList;
    /**
     * The last host candidate's address wins; reset to null at each detection start.
     */
    private String mLocalIp;
    /**
     * Set by the first onDetectSuccess; later calls and the first timer return early while it is
     * set. Only a new detection clears it.
     */
    private boolean mIsCompleteDetect = false;
    private boolean mIsFactoryInitSuccess = false;
    private boolean mIsNeedDetect = false;
    /**
     * The servers from the latest non-null request, kept so onInitSuccess can rerun a request made
     * before init.
     */
    private List<AMRTCIceServer> mIceServers = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param detectCompletionHandler 侦测完成后的回调
     */
    public AMRTCMediaLocalTurnDetect(Context context, AMRTCDetectCompletionHandler detectCompletionHandler) {
        // Candidates add to the lists on webrtc's thread while the timer thread and the handler
        // read them.
        mPublicIpList = new CopyOnWriteArrayList<>();
        mRelayList = new CopyOnWriteArrayList<>();
        mDetectCompletionHandler = detectCompletionHandler;
        // Single thread for the timers; release shuts it down, so this object cannot schedule
        // again after that.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mMediaFactory = new AMRTCMediaFactory();

        // Detection needs no data channel or hardware video, so both are turned off; other
        // settings keep the Builder defaults.
        AMRTCMediaConnectionConfig mediaConnectionConfig = new AMRTCMediaConnectionConfig.Builder()
                .context(context)
                .dataChannelFlag(false)
                .enableVideoHwAcceleration(false)
                .build();
        // The factory reports readiness by calling onInitSuccess on this object; until then
        // detection only records requests.
        mMediaFactory.initForDetect(mediaConnectionConfig, this);
    }

    @Override
    public void onInitSuccess() {
        mIsFactoryInitSuccess = true;
        if (mIsNeedDetect) {
            // Reruns the last stored request; passing mIceServers back in keeps the same list.
            detectLocalTurnServerWithIceServices(mIceServers);
        }
    }

    /**
     * 首次检测的定时器，2s有结果就终止，无结果进入二次检测
     */
    private void startFirstTimeCounter() {
        // After 2 s, a completed detection is left alone. If neither list has entries, a second
        // wait starts, so a detection with no candidates reports at about 5 s; otherwise whatever
        // was found, even a single public address, is reported now.
        mTimeCounter = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (mIsCompleteDetect) {
                    return;
                }
                if (mPublicIpList.size() == 0 && mRelayList.size() == 0) {
                    AMRTCLogger.debug(LOG_TAG, "start second time counter");
                    startSecondTimeCounter();
                } else {
                    AMRTCLogger.debug(LOG_TAG, "first check success");
                    onDetectSuccess();
                }
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * 二次检测的定时器
     */
    private void startSecondTimeCounter() {
        // Reports unconditionally after 3 s more, possibly with empty lists; onDetectSuccess
        // itself ignores a repeat report.
        mTimeCounter = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.debug(LOG_TAG, "end second time counter");
                onDetectSuccess();
            }
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * 探测turn通道
     */
    public void detectLocalTurnServerWithIceServices(List<AMRTCIceServer> iceServices) {
        AMRTCLogger.debug(LOG_TAG, "begin detect ice servers is " + JSON.toJSONString(iceServices));
        // A null argument reuses the servers from the previous request.
        if (iceServices != null) {
            mIceServers = iceServices;
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (AMRTCIceServer amrtcIceServer : mIceServers) {
            if (amrtcIceServer == null) {
                AMRTCLogger.debug(LOG_TAG, "add ice server but ice server is null");
                continue;
            }
            AMRTCLogger.debug(LOG_TAG, "add ice server " + JSON.toJSONString(amrtcIceServer));
            servers.add(amrtcIceServer.convertToWebrtcServer());
        }
        // The converted list is discarded here; onInitSuccess rebuilds it from mIceServers. After
        // release there is no factory, and the request stays recorded only.
        if (!mIsFactoryInitSuccess || mMediaFactory == null) {
            mIsNeedDetect = true;
            return;
        }
        AMRTCLogger.debug(LOG_TAG, "real start detect" + JSON.toJSONString(servers));
        // A new detection replaces the previous one and starts from empty results.
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
        }
        if (mTimeCounter != null) {
            mTimeCounter.cancel(false);
        }
        mIsCompleteDetect = false;
        // New list objects rather than clear(), so a handler still holding the previous results
        // keeps them intact.
        mPublicIpList = new CopyOnWriteArrayList<>();
        mRelayList = new CopyOnWriteArrayList<>();
        mLocalIp = null;
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(servers);
        // Keep gathering after the first pass, so candidates from later network changes still
        // arrive while the connection lives.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL;
        MediaConstraints mediaConstraints = new MediaConstraints();
        // An audio receive section gives the offer a transport, without which no candidates would
        // be gathered.
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        // DetectObserver receives the candidates; they start arriving after setLocalDescription
        // below succeeds.
        mPeerConnection = mMediaFactory.createPeerConnectionWithConfiguration(rtcConfig, mediaConstraints, new DetectObserver());
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                AMRTCLogger.debug(LOG_TAG, "create offer success");
                // The connection may have been disposed by release before the offer returns.
                if (mPeerConnection != null) {
                    mPeerConnection.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                        }

                        @Override
                        public void onSetSuccess() {
                            AMRTCLogger.debug(LOG_TAG, "set local sdp success");
                        }

                        @Override
                        public void onCreateFailure(String error) {
                        }

                        @Override
                        public void onSetFailure(String error) {
                            AMRTCLogger.debug(LOG_TAG, "set local sdp failed " + error);
                        }
                    }, sessionDescription);
                }
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onCreateFailure(String error) {
                // A failed offer gathers nothing; the timers still run, so the handler is called
                // with empty lists after about 5 s.
                AMRTCLogger.debug(LOG_TAG, "on create offer failed " + error);
            }

            @Override
            public void onSetFailure(String error) {
            }
        }, mediaConstraints);
        // Started last, after the connection exists, so the 2 s window measures this detection's
        // gathering.
        startFirstTimeCounter();
    }

    /**
     * Called from onDetectSuccess on the timer or webrtc thread, as well as by callers. Afterwards
     * a detect request is only recorded, as the factory is gone.
     */
    public void release() {
        // Each step is guarded, so a second call skips what the first already freed.
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        if (mMediaFactory != null) {
            mMediaFactory.release();
            mMediaFactory = null;
        }
        if (mTimeCounter != null) {
            // cancel(true) may interrupt a timer task mid-run, including the one that called
            // release through onDetectSuccess.
            mTimeCounter.cancel(true);
        }
        mExecutor.shutdown();
    }

    /**
     * The handler's return value decides whether resources are freed; with no handler they always
     * are. The lists passed in are the live fields, not copies. Synchronized, so a candidate on the
     * webrtc thread and a timer firing at once report only once.
     */
    private synchronized void onDetectSuccess() {
        // Checked and set under the lock, so the handler runs at most once per detection.
        if (!mIsCompleteDetect) {
            mIsCompleteDetect = true;
            AMRTCLogger.debug(LOG_TAG, " on detect success");
            if (mDetectCompletionHandler != null) {
                // Example: three relays and one public address found by 1 s lead here from
                // onIceCandidate on the webrtc thread. A false return keeps the peer connection
                // gathering, and later candidates still land in these lists.
                boolean release = mDetectCompletionHandler.onDetectComplete(mPublicIpList, mRelayList, mLocalIp);
                if (release) {
                    release();
                }
            } else {
                release();
            }
        }
    }

    public class DetectObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {

            if (iceCandidate != null) {
                // An unparsable candidate yields an empty map, so type and address default to
                // empty and the check below drops it.
                Map<String, Object> iceMap = convertIceCandidateToMap(iceCandidate.sdp);
                String type = AMRTCUtils.getOrDefault(iceMap, "type", "").toString();
                String turnIP = AMRTCUtils.getOrDefault(iceMap, "address", "").toString();
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(turnIP)) {
                    AMRTCLogger.debug(LOG_TAG, "on ice candidate , but get empty type or turnIp");
                    return;
                }
                AMRTCLogger.debug(LOG_TAG, "on ice candidate , and type is " + type);
                // Relays are keyed by address, so a second candidate from the same TURN server
                // keeps the first rtt.
                if (TextUtils.equals(type, "relay")) {
                    if (!isRelayInList(turnIP)) {
                        mRelayList.add(new AMRTCDetectRelayInfo(turnIP, iceCandidate.rttToTurnMs));
                        // Early finish: at 3 relays and at least 1 public address, report without
                        // waiting for the timer; for example, the third distinct relay arriving
                        // after one srflx candidate triggers it.
                        if (mRelayList.size() >= 3 && mPublicIpList.size() >= 1) {
                            AMRTCLogger.debug(LOG_TAG, "relay complete detect in 2s ");
                            onDetectSuccess();
                        }
                    }
                } else if (TextUtils.equals(type, "srflx")) {
                    // Server-reflexive candidates give the public address; duplicates by address
                    // are ignored, keeping the first network type.
                    if (!isPublicInList(turnIP)) {
                        mPublicIpList.add(new AMRTCDetectPublicInfo(turnIP, iceCandidate.networkType));
                        if (mRelayList.size() >= 3 && mPublicIpList.size() >= 1) {
                            AMRTCLogger.debug(LOG_TAG, "relay complete detect in 2s ");
                            onDetectSuccess();
                        }
                    }
                } else if (TextUtils.equals(type, "host")) {
                    // Host candidates are not deduplicated; each overwrites the previous, and none
                    // ends detection.
                    mLocalIp = turnIP;
                }
            } else {
                AMRTCLogger.debug(LOG_TAG, "ice candidate is null ");
                // A null candidate is treated as the end of gathering and reports whatever has
                // been collected.
                onDetectSuccess();
            }
        }

        private boolean isRelayInList(String relayIp) {
            for (AMRTCDetectRelayInfo relayInfo : mRelayList) {
                if (TextUtils.equals(relayIp, relayInfo.iceServerIp)) {
                    return true;
                }
            }
            return false;
        }

        private boolean isPublicInList(String publicIp) {
            for (AMRTCDetectPublicInfo publicInfo : mPublicIpList) {
                if (TextUtils.equals(publicIp, publicInfo.ip)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Parses the ICE candidate line by space-separated position. For example, "candidate:1 1
         * udp 100 A 5000 typ relay" gives foundation 1, component 1, protocol udp, priority 100,
         * address A, port 5000, and type relay from fields[7], skipping the "typ" keyword at
         * fields[6].
         */
        private Map<String, Object> convertIceCandidateToMap(String sdp) {
            Map<String, Object> result = new HashMap<>();
            String candidateStr = "candidate:";
            int candidateIndex = sdp.indexOf(candidateStr);
            if (candidateIndex > -1) {
                String candidateText = sdp.substring(candidateIndex + candidateStr.length());
                String[] fields = candidateText.split(" ");
                // With fewer than 8 fields the map stays empty rather than indexing past the end.
                if (fields.length >= 8) {
                    result.put("component", fields[1]);
                    result.put("type", fields[7]);
                    result.put("foundation", fields[0]);
                    result.put("protocol", fields[2]);
                    result.put("address", fields[4]);
                    result.put("port", fields[5]);
                    result.put("priority", fields[3]);
                    result.put("fields", fields);
                }
            }
            return result;
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }
    }
}
