/*
 * Runs one media session by joining a signaling connection, which sits on a transport, with a
 * WebRTC PeerConnection built by a media factory, and reports what happens to an app callback.
 * Public calls (publish, subscribe, mute, stats) and the signaling and engine callbacks mostly
 * post their work to one single-thread executor, so peer connection steps run in the order they
 * were submitted. Work submitted after teardown begins is dropped. The PeerConnection is built
 * once signaling has succeeded and the factory has finished its asynchronous init, in either
 * order, or earlier by a first publish. Stream actions and offers made outside the STABLE
 * signaling state are queued and replayed one item per STABLE transition. A scheduler polls stats
 * every second and emits grouped reports every tenth sample.
 */
package com.obravex.mediasdk.connection;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.render.AMRTCRenderView;
import com.obravex.mediasdk.rtc.AMRTCMediaFactory;
import com.obravex.mediasdk.signal.AMRTCMediaSignalingConnection;
import com.obravex.mediasdk.signal.AMRTCMediaSignalingConnectionCallback;
import com.obravex.mediasdk.signal.AMRTCSignalingMediaInfoType;
import com.obravex.mediasdk.stream.AMRTCMediaStream;
import com.obravex.mediasdk.stream.AMRTCMediaStreamOptions;
import com.obravex.mediasdk.stream.audio.AMRTCAudioManager;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.websocket.AMRTCMediaTransportWebSocket;
import com.obravex.mediasdk.util.ALSdpUtils;
import com.obravex.mediasdk.util.OpusParam;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

/**
 * Registers itself as the listener for signaling, peer connection, data channel and factory init.
 * Most of those callbacks hand their work to mExecutorService rather than acting where they are
 * called.
 */
public class AMRTCMediaConnection implements AMRTCMediaSignalingConnectionCallback, PeerConnection.Observer, DataChannel.Observer, AMRTCMediaFactory.OnFactoryInitListener {

    private static final String TAG = "AMRTCMediaConnection";
    /**
     * Business type given to the WebSocket transport, used only when the caller supplies no
     * transport of its own.
     */
    private final static String DEFAULT_TRANSPORT_BIZ_TYPE = "SaturnMediaWs";
    private AMRTCMediaConnectionEventCallback mAMRTCMediaConnectionEventCallback;
    /**
     * Session parameters. The constructor reads "rtcWsRegInfo", "bizInfo" and "bizHeader" from
     * them, and building the PeerConnection reads "iceServices". disconnect clears this object and
     * sets the field to null.
     */
    private JSONObject mParam;
    private AMRTCMediaSignalingConnection mSignalingConnection;
    private AMRTCMediaTransport mAMRTCMediaTransport;
    private PeerConnection mPeerConnection;
    private DataChannel mDataChannel;
    private MediaConstraints mMediaConstraints;
    /**
     * When true, the PeerConnection gets an ordered data channel, and the offer constraints ask
     * for RTP data channels.
     */
    private boolean mDataChannelFlag;
    /**
     * Allows a simulcast SSRC group to be inserted into outgoing SDP when the main local stream
     * has video; see regularSdpString.
     */
    private boolean mUseSimulcast;
    /**
     * Single worker thread that puts peer connection steps in order. submitTask is the only place
     * that submits to it, and destroyConnection shuts it down and sets it to null.
     */
    private ExecutorService mExecutorService;

    /**
     * Remote streams learned from signaling or from the engine. It is copy-on-write so that
     * findStreamById can iterate it while the worker adds or removes entries.
     */
    private List<AMRTCMediaStream> mRemoteStreams = new CopyOnWriteArrayList<AMRTCMediaStream>();
    /**
     * Raw offers created while signaling was not STABLE. onSignalingChange rewrites and applies
     * one of them per STABLE transition, and only when no stream action is waiting.
     */
    private ConcurrentLinkedQueue<SessionDescription> mCacheLocalSessionDescription = new ConcurrentLinkedQueue<>();
    /**
     * Publish, unpublish, subscribe and unsubscribe requests deferred because signaling was not
     * STABLE (for subscribe, also because no local SDP existed yet). They are replayed in FIFO
     * order, one per STABLE transition.
     */
    private ConcurrentLinkedQueue<AMRTCMediaStreamAction> mCacheMediaStreamActions = new ConcurrentLinkedQueue<>();


    /**
     * Last local description after regularSdpString rewrote it. Subscribe, unsubscribe and modify
     * messages carry it, and isSSRCInSdp searches it for SSRCs being sent.
     */
    private SessionDescription mLocalSdp;
    /**
     * Set only after setRemoteDescription succeeds. Its text feeds the FEC version comparison in
     * regularSdpString and the check on received SSRCs.
     */
    private SessionDescription mRemoteSdp;
    /**
     * Sender whose track matches the local stream's first video track. restartCameraInput swaps
     * its track and changeLocalVideo toggles its encodings. It is null until addStream finds it,
     * and becomes null again when removeStream removes that track.
     */
    private RtpSender mCameraRtpSender;
    //aec
    private String mAecFilePath;
    /**
     * -1 is the value the one-argument startAECDump passes; the value goes to the factory
     * unchanged, both now and when the PeerConnection is built later.
     */
    private int mAecDumpLimitSize = -1;
    //close peerConnection
    private volatile boolean mIsClosePeerConnection = false;

    /**
     * Makes sure the negotiation-success event is reported once per run of CONNECTED/COMPLETED.
     * FAILED and CLOSED reset it, so a later ICE connect reports success again.
     */
    private boolean mMediaNegotiationSuccess = false;
    /**
     * The first local offer that is set is sent as an invite; every later one is sent as a modify.
     * Both offer paths, onRenegotiationNeeded and the replay in onSignalingChange, share this
     * flag.
     */
    private boolean mIsFirstCreateSDP = true;
    //ice
    private String mIceCandidateStage;

    //mediaFactory
    private AMRTCMediaFactory mMediaFactory;

    //audio device manager
    private AMRTCAudioManager mAudioManager;
    /**
     * Passed to the audio manager's start call in connect.
     */
    private boolean mOpenProximity;
    /**
     * Chooses the default audio device in connect: speakerphone when true, earpiece when false.
     */
    private boolean isOpenSpeakerLouder;

    /**
     * Set by connect and cleared by disconnect; a second connect while it is set only logs. A
     * hangup or a failure does not change it.
     */
    private boolean isConnected = false;

    /**
     * Optional. onAddStream asks it whether to switch off video for a newly arrived remote stream;
     * when it is null, video is always switched on.
     */
    private AMRTCMediaStreamController mMediaStreamController;

    //异步完成工厂创建,状态标记,决定创建PeerConnection的时机
    private volatile boolean mIsFactoryInit = false;
    /**
     * Set by connectSignaling when the factory was not ready yet, so that onInitSuccess knows
     * signaling has already succeeded.
     */
    private volatile boolean isNeedCreatePeerConnection = false;


    /**
     * Also sets OfferToReceiveAudio in every set of constraints built here. When false,
     * onAddStream switches off the audio of each new remote stream.
     */
    private boolean isReceiveAudio = true; //是否接收音频插件
    /**
     * When false, muteSpeaker refuses any request to unmute.
     */
    private boolean isOpenMic = true; //是否开启mic
    /**
     * Last value applied by setAudioEnable. It is left unchanged when there was no local audio
     * track to toggle.
     */
    private boolean audioEnableState = true;
    /**
     * Stream ids allowed when isEnableSubscribeLimit is set; getStreamChange ignores any other
     * announced stream.
     */
    private List<String> mSubscribeIds;
    private boolean isEnableSubscribeLimit;


    /**
     * One-thread scheduler for the periodic stats job that startGetStats starts. destroyConnection
     * shuts it down at once and sets it to null.
     */
    private ScheduledExecutorService mStatsScheduler;

    /**
     * Same as the full constructor, with no stream controller.
     */
    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback amrtcMediaConnectionEventCallback,
                                 JSONObject param, AMRTCMediaConnectionConfig config, AMRTCMediaTransport transport) {
        this(amrtcMediaConnectionEventCallback, param, config, transport, null);
    }

    /**
     * Builds everything except the PeerConnection. Factory init starts here and reports through
     * onInitSuccess; the signaling connection is created but does not connect until connect() is
     * called.
     */
    public AMRTCMediaConnection(AMRTCMediaConnectionEventCallback amrtcMediaConnectionEventCallback, JSONObject param, AMRTCMediaConnectionConfig config, AMRTCMediaTransport transport, AMRTCMediaStreamController mediaStreamController) {
        mAMRTCMediaConnectionEventCallback = amrtcMediaConnectionEventCallback;
        mDataChannelFlag = config.isDataChannelFlag();
        mUseSimulcast = config.isUseSimulcast();
        mParam = param;
        mOpenProximity = config.isEnableAudioProximity();
        isOpenSpeakerLouder = config.isUseSpeakerLouder();
        mSubscribeIds = config.getSubscribeIds();
        isEnableSubscribeLimit = config.isEnableSubscribeLimit();

        mMediaStreamController = mediaStreamController;


        boolean active = true;
        // Server connection mode makes the signaling side passive (active = false); every other
        // mode is active.
        if (config.getMediaConnectionMode() == AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer) {
            active = false;
        }
        // Without a caller transport, a WebSocket transport is built from "rtcWsRegInfo" and
        // marked as not created by the app, so destroyTransport will later disconnect it. A
        // transport from the app is marked and left open on teardown.
        if (transport == null) {
            mAMRTCMediaTransport = new AMRTCMediaTransportWebSocket(param.getJSONObject("rtcWsRegInfo"), DEFAULT_TRANSPORT_BIZ_TYPE,
                    config.getOkHttpClient());
            mAMRTCMediaTransport.setCreateByApp(false);
        } else {
            mAMRTCMediaTransport = transport;
            mAMRTCMediaTransport.setCreateByApp(true);
        }

        isReceiveAudio = config.isAudioEnable();
        isOpenMic = config.isOpenMic();
        mMediaFactory = new AMRTCMediaFactory();
        // Init completion arrives through onInitSuccess, which may come before or after
        // connectSignaling; the two flags above handle either order.
        mMediaFactory.init(config, this);

        mSignalingConnection = new AMRTCMediaSignalingConnection(mAMRTCMediaTransport,
                this,
                active,
                param.getJSONObject("bizInfo"), param.getJSONObject("bizHeader"),
                config.getClientType());
        // One worker for peer connection steps and one thread for stats polling; destroyConnection
        // ends both.
        mExecutorService = Executors.newSingleThreadExecutor();
        mStatsScheduler = Executors.newScheduledThreadPool(1);
        mAudioManager = AMRTCAudioManager.create(config.getContext());
    }

    /**
     * Does nothing while isConnected is true. It starts signaling and then audio routing; building
     * the PeerConnection waits for connectSignaling(true) and factory init.
     */
    public void connect() {
        if (isConnected) {
            AMRTCLogger.debug(TAG, "media connection already connected ");
            return;
        }
        isConnected = true;
        //连接media
        mSignalingConnection.connect();

        //启动audio相关
        mAudioManager.start(mOpenProximity, null);
        //设置默认使用扬声器
        if (isOpenSpeakerLouder) {
            // Only the default device is set here; changeAudioOutputDevice can select another one
            // later through the same manager.
            mAudioManager.setDefaultAudioDevice(AMRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        } else {
            mAudioManager.setDefaultAudioDevice(AMRTCAudioManager.AudioDevice.EARPIECE);
        }

    }


    /**
     * 获取AudioManager
     *
     * @return
     */
    public AMRTCAudioManager getAudioManager() {
        return mAudioManager;
    }

    /**
     * 获取扬声器是否开启
     *
     * @return
     */
    public boolean isSpeakerEnabled() {
        // True only when the audio manager's selected device is the speakerphone; every other
        // device gives false.
        return mAudioManager.getSelectedAudioDevice() == AMRTCAudioManager.AudioDevice.SPEAKER_PHONE;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Creates the PeerConnection on first publish if signaling has not done so yet. mLocalStream
     * is set immediately, but the stream is only added in STABLE; otherwise the publish is queued
     * and replayed by onSignalingChange.
     */
    public void publishStream(final AMRTCMediaStream localStream) {
        //create peer connection
        if (mPeerConnection == null) {
            // Builds the PeerConnection right away on the calling thread when signaling has not
            // done so yet; this needs mParam, so it cannot run after disconnect.
            createPeerConnection(getIceServersFromParam());
        }
        if (localStream != null) {
            mLocalStream = localStream;
            submitTask(new Runnable() {
                @Override
                public void run() {
                    // The state is checked on the worker, so it reflects every task submitted
                    // earlier.
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        // addStream submits one more task, so the stream is added after anything
                        // already waiting in the queue.
                        addStream(localStream);
                    } else {
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction(AMRTCMediaStreamAction.MEDIA_ACTION_PUBLISH, localStream));
                    }
                }
            });
        }
    }

    public void updateOnlineUsers(int onlineUsers) {
        // Stores the count under factory config key 1; without a factory it does nothing.
        setConfigIntVar(1, onlineUsers);
    }

    // ice
    private List<AMRTCIceServer> getIceServersFromParam() {
        // Builds one server for each entry of the "iceServices" array, in array order, from that
        // entry's "url", "username" and "credential" fields.
        List<AMRTCIceServer> iceServers = new ArrayList<>();
        JSONArray iceServices = mParam.getJSONArray("iceServices");
        for (int idx = 0; idx < iceServices.size(); ++idx) {
            JSONObject iceService = iceServices.getJSONObject(idx);
            AMRTCIceServer server = new AMRTCIceServer(iceService.getString("url"),
                    iceService.getString("username"),
                    iceService.getString("credential"));
            iceServers.add(server);
        }
        return iceServers;
    }

    public boolean isCameraOpen() {
        // Reports false once destroyConnection has released the factory.
        if (mMediaFactory == null) {
            return false;
        }
        return mMediaFactory.isCameraOpen();
    }

   /**
    * Adds the stream on the worker and, for camera streams, remembers the RtpSender that carries
    * its first video track, so that restartCameraInput and changeLocalVideo can act on it.
    * Screen-share streams and streams without video leave mCameraRtpSender as it was.
    */
   private void addStream(final AMRTCMediaStream mediaStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "add stream " + mediaStream.getStreamId());
                MediaStream webRTCStream = mediaStream.getMediaStream();
                mPeerConnection.addStream(webRTCStream);
                if (mediaStream.isHasScreen()) {
                    // 如果传入有屏幕共享标志，自然是不需要获取camera track
                    return;
                }
                //find camera sender
                List<RtpSender> senders = mPeerConnection.getSenders();
                VideoTrack videoTrack = null;
                List<VideoTrack> videoTracks = webRTCStream.videoTracks;
                if (videoTracks.size() > 0) {
                    videoTrack = videoTracks.get(0);
                }
                // An audio-only stream has no camera track either.
                if (videoTrack == null) {
                    return;
                }
                AMRTCLogger.info(TAG, "videoTrack id is "+videoTrack.id() + " kind is "+videoTrack.kind());
                // A sender matches only when both its track id and its kind equal those of the
                // video track; the first match ends the search.
                for (RtpSender sender : senders) {
                    AMRTCLogger.info(TAG, "rtpSender trackId  " +sender.track().id() + " kind is "+sender.track().kind());
                    if (TextUtils.equals(sender.track().id(), videoTrack.id()) && TextUtils.equals(sender.track().kind(),videoTrack.kind())) {
                        AMRTCLogger.debug(TAG, "find camera rtp sender ");
                        mCameraRtpSender = sender;
                        break;
                    }
                }
            }
        });
    }

    /**
     * Builds a new camera track whose id is the stream id plus "v" (stream "abc" gives "abcv")
     * with the given options, and swaps it into the camera sender. The renderers are paused,
     * attached to the new track and have FPS reduction turned off. It does nothing when no camera
     * sender was found.
     */
    public void restartCameraInput(final AMRTCMediaStreamOptions options) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mCameraRtpSender == null) {
                    AMRTCLogger.debug(TAG, "switch Input failed mCameraRtpSender is null");
                    return;
                }
                List<AMRTCRenderView> sinkList = mLocalStream.getVideoSink();
                for (AMRTCRenderView sink : sinkList) {
                    sink.pauseVideo();
                }
                if (mMediaFactory != null) {
                    VideoTrack videoTrack = mMediaFactory.createVideoTrackWithTrackId(mLocalStream.getStreamId() + "v", options.isUseBackCamera(), options.getvWidth(),
                            options.getvHeight(), options.isUseBeaty(), options.getvFps(), mLocalStream);
                    for (AMRTCRenderView sink : sinkList) {
                        videoTrack.addSink(sink);
                        sink.disableFpsReduction();
                    }
                    // The second argument hands ownership of the new track to the sender.
                    mCameraRtpSender.setTrack(videoTrack, true);
                }
            }
        });
    }

    public AMRTCMediaFactory getMediaFactory() {
        return mMediaFactory;
    }

    /**
     * Removes the stream on the worker. mCameraRtpSender is cleared only when its current track
     * equals this stream's first video track, so removing some other stream keeps the camera
     * sender.
     */
    private void removeStream(final AMRTCMediaStream mediaStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaStream webRTCStream = mediaStream.getMediaStream();
                mPeerConnection.removeStream(webRTCStream);
                VideoTrack videoTrack = null;
                List<VideoTrack> videoTracks = webRTCStream.videoTracks;
                if (videoTracks.size() > 0) {
                    videoTrack = videoTracks.get(0);
                }
                if (mCameraRtpSender != null && mCameraRtpSender.track().equals(videoTrack)) {
                    mCameraRtpSender = null;
                }
            }
        });
    }

    /**
     * mLocalStream is cleared at once, so later stats, mute and SDP rewrites treat the connection
     * as having no local stream. Capture stops for video, or else for screen share, never both.
     * The capture stop is queued after the removal task.
     */
    public void unPublishStream(final AMRTCMediaStream localStream) {
        if (localStream != null) {
            mLocalStream = null;
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        removeStream(localStream);
                    } else {
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction(AMRTCMediaStreamAction.MEDIA_ACTION_UNPUBLISH, localStream));
                    }
                }
            });
            if (localStream.isHasVideo()) {
                // 传入了视频
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaFactory != null) {
                            mMediaFactory.stopCameraCapture();
                        }
                    }
                });
            } else if (localStream.isHasScreen()) {
                // 传入了屏幕共享
                submitTask(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaFactory != null) {
                            mMediaFactory.stopScreenCapture();
                        }
                    }
                });
            }
        }
    }

    /**
     * A remote stream that already has media only needs the app notified. Otherwise the current
     * local SDP is set again, and the subscribe request carries that SDP. In a non-STABLE state,
     * or before the first local SDP exists, the request is queued until STABLE.
     */
    public void subscribeStream(final AMRTCMediaStream remoteStream) {
        if (remoteStream.getMediaStream() != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, remoteStream);
        } else {
            AMRTCLogger.info(TAG, "subscribe stream and set local sdp" + (mLocalSdp != null ? mLocalSdp.description : null));
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE && mLocalSdp != null) {
                        AMRTCLogger.info(TAG, "subscribe stream signal state is stable");
                        // The current mLocalSdp is set again. Only after this succeeds does the
                        // subscribe message go out, with this one stream id; a failure logs a 301
                        // signalError event and sends nothing.
                        mPeerConnection.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {

                            }

                            @Override
                            public void onSetSuccess() {
                                AMRTCLogger.info(TAG, "subscribe stream success");
                                if (mSignalingConnection != null) {
                                    List<String> streamIds = new ArrayList<>(1);
                                    streamIds.add(remoteStream.getStreamId());
                                    mSignalingConnection.sendSubscribeMessageWithSDP(mLocalSdp, streamIds);
                                }
                            }

                            @Override
                            public void onCreateFailure(String error) {
                            }

                            @Override
                            public void onSetFailure(String error) {
                                AMRTCLogger.error(TAG, "set local sdp failed when subscribe stream and " + error);
                                Map<String, String> maps = new HashMap<>();
                                maps.put("errMsg", "setLocalDescriptionOnFailed");
                                maps.put("errCode", "301");
                                maps.put("value", "signalError");
                                AMRTCLogger.event(TAG, "signalError", maps);
                            }
                        }, mLocalSdp);
                    } else {
                        //add to cache
                        AMRTCLogger.debug(TAG, "subscribe stream failed and add to cache");
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction(AMRTCMediaStreamAction.MEDIA_ACTION_SUBSCRIBE, remoteStream));
                    }
                }
            });
        }
    }


    public String getSessionId(){
        // Null once destroyTransport has dropped a self-created transport; a transport from the
        // app keeps answering.
        if(mAMRTCMediaTransport==null){
            return null;
        }
        return mAMRTCMediaTransport.getSessionId();
    }

    /**
     * Local streams are ignored. It works like subscribeStream but queues only because of a
     * non-STABLE state, never because the local SDP is missing, and sends an unsubscribe message
     * after the local SDP is set again.
     */
    public void unsubscribeStream(final AMRTCMediaStream remoteStream) {
        if (!remoteStream.isLocal()) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                        mPeerConnection.setLocalDescription(new SdpObserver() {
                            @Override
                            public void onCreateSuccess(SessionDescription sessionDescription) {

                            }

                            @Override
                            public void onSetSuccess() {
                                if (mSignalingConnection != null) {
                                    List<String> streamIds = new ArrayList<>(1);
                                    streamIds.add(remoteStream.getStreamId());
                                    mSignalingConnection.sendUnSubscribeMessageWithSDP(mLocalSdp, streamIds);
                                }
                            }

                            @Override
                            public void onCreateFailure(String error) {
                            }

                            @Override
                            public void onSetFailure(String error) {
                                AMRTCLogger.error(TAG, "set local sdp failed when unsubscribe stream and " + error);
                                Map<String, String> maps = new HashMap<>();
                                maps.put("errMsg", "setLocalDescriptionOnFailed");
                                maps.put("errCode", "301");
                                maps.put("value", "signalError");
                                AMRTCLogger.event(TAG, "signalError", maps);
                            }
                        }, mLocalSdp);
                    } else {
                        //add to cache
                        mCacheMediaStreamActions.offer(new AMRTCMediaStreamAction(AMRTCMediaStreamAction.MEDIA_ACTION_UNSUBSCRIBE, remoteStream));
                    }
                }
            });
        }
    }

    /**
     * Drops the task without telling the caller once the executor is gone or shut down, or once
     * teardown has begun. Tasks that are accepted run one at a time in the order submitted.
     */
    private void submitTask(Runnable runnable) {
        if (mExecutorService == null
                || mExecutorService.isShutdown()
                || mIsClosePeerConnection) {
            AMRTCLogger.info(TAG, "mExecutorService is null just return");
            return;
        } else {
            mExecutorService.submit(runnable);
        }
    }

    public void dtmf(int var) {

    }


    /**
     * Empty messages, and messages sent while the channel is missing or not OPEN, are dropped with
     * a warning. The state is checked on the caller's thread; the send itself runs on the worker.
     */
    public void sendData(final String msg) {
        if (TextUtils.isEmpty(msg) || mDataChannel == null
                || mDataChannel.state() != DataChannel.State.OPEN) {
            AMRTCLogger.warn(TAG, "send data failed , data channel state is not open  ");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "send data channel " + msg);
                // getBytes uses the platform default charset, which is UTF-8 on Android, and that
                // matches the UTF-8 decoding in onMessage. The false flag marks the buffer as text
                // rather than binary.
                ByteBuffer buffer = ByteBuffer.wrap(msg.getBytes());
                mDataChannel.send(new DataChannel.Buffer(buffer, false));
            }
        });
    }

    /**
     * The order matters. Hangup is sent before signaling disconnects; audio stops on the main
     * thread; destroyConnection queues the final release on the worker; only then are the
     * callback, the SDPs, the params, the constraints and both queues cleared.
     */
    public void disconnect() {
        isConnected = false;
        AMRTCMediaSignalingConnection signalingConnection = mSignalingConnection;
        if (signalingConnection != null) {
            signalingConnection.sendHangup();
            signalingConnection.disconnect();
        }
        mSignalingConnection = null;

        if (mAudioManager != null) {
            // The focus listener is removed at once. Stopping the audio manager is posted to the
            // main looper, and the field is set to null there.
            mAudioManager.setAudioFocusChangeListener(null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AMRTCAudioManager audioManager = mAudioManager;
                    if (audioManager != null) {
                        audioManager.stop();
                    }
                    mAudioManager = null;
                }
            });
        }
        // destroyConnection queues the release task and then shuts down the executor. Shutdown
        // still lets that queued task run after this method has returned.
        destroyConnection();
        destroyTransport();
        // Engine or signaling callbacks that arrive later find a null callback and report nothing.
        mAMRTCMediaConnectionEventCallback = null;
        mLocalSdp = null;
        mRemoteSdp = null;
        if (mParam != null) {
            mParam.clear();
        }
        mParam = null;
        if (mMediaConstraints != null) {
            mMediaConstraints.mandatory.clear();
            mMediaConstraints.optional.clear();
        }
        mMediaConstraints = null;
        mMediaStreamController = null;
        mCacheLocalSessionDescription.clear();
        mCacheMediaStreamActions.clear();

    }

    /**
     * Disconnects and drops only a transport this class created; a transport from the app stays
     * open and stays referenced.
     */
    private void destroyTransport() {
        if (mAMRTCMediaTransport != null) {
            if (!mAMRTCMediaTransport.isCreateByApp()) {
                mAMRTCMediaTransport.disconnect();
                mAMRTCMediaTransport = null;
            }
        }

    }

    public void enableHDVideo(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            AMRTCLogger.warn(TAG, "enable hd video failed , uuid is empty");
            return;
        }
        // Builds {"type":"signal","content":{"cmd":"hd_video","feed_id":uuid}}. sendData drops it
        // when the data channel is not open.
        JSONObject content = new JSONObject();
        content.put("cmd", "hd_video");
        content.put("feed_id", uuid);

        JSONObject msg = new JSONObject();
        msg.put("type", "signal");
        msg.put("content", content);
        sendData(msg.toJSONString());

    }

    /**
     * Toggles the enabled flag of the local stream's first audio track, on the worker. Unmuting is
     * refused when the mic was configured off; muting is never blocked by isOpenMic.
     */
    public void muteSpeaker(final boolean mute) {
        if (!mute && !isOpenMic) {
            AMRTCLogger.info(TAG, " don't open mic but want unmute speaker");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "mute speaker " + mute);
                if (mLocalStream.isLocal() && mLocalStream.getMediaStream() != null) {
                    if (mLocalStream.getMediaStream().audioTracks.size() > 0) {
                        AudioTrack audioTrack = mLocalStream.getMediaStream().audioTracks.get(0);
                        audioTrack.setEnabled(!mute);
                    }
                }
            }
        });
    }

    public void startPlayAudio(String filePath) {
        if (mMediaFactory != null) {
            mMediaFactory.startPlayAudio(filePath);
        }
    }

    public void startAECDump(String file) {
        startAECDump(file, -1);
    }

    public void startAECDump(String file, int limitSize) {
        // Path and limit are stored first, so that createPeerConnection can start the dump again
        // when the PeerConnection is built later.
        mAecFilePath = file;
        mAecDumpLimitSize = limitSize;
        if (mMediaFactory != null) {
            mMediaFactory.startAecDump(mAecFilePath, mAecDumpLimitSize);
        }
    }

    public void stopAECDump() {
        // An empty path keeps createPeerConnection and destroyConnection from touching the dump
        // again.
        mAecFilePath = "";
        if (mMediaFactory != null) {
            mMediaFactory.stopAecDump();
        }
    }

    public void setConfigIntVar(int key, int value) {
        if (mMediaFactory != null) {
            mMediaFactory.setConfigIntVar(key, value);
        }
    }

    public int getConfigIntVar(int key) {
        // Returns 0 once the factory is released, and that cannot be told apart from a stored
        // value of 0.
        if (mMediaFactory == null) {
            return 0;
        }
        return mMediaFactory.getConfigIntVar(key);
    }

    public void stopScreenShare(final AMRTCMediaStream mediaStream) {
    }


    //***************video and audio
    private AMRTCMediaStream mLocalStream;


    private VideoTrack getLocalVideoTrack() {
        // Null unless the local stream exists, is marked local and has an engine stream with at
        // least one video track; only the first track is used.
        if (mLocalStream != null && mLocalStream.isLocal() && mLocalStream.getMediaStream() != null) {
            if (mLocalStream.getMediaStream().videoTracks.size() > 0) {
                return mLocalStream.getMediaStream().videoTracks.get(0);
            }
        }
        return null;
    }

    private AudioTrack getLocalAudioTrack() {
        if (mLocalStream != null && mLocalStream.isLocal() && mLocalStream.getMediaStream() != null) {
            if (mLocalStream.getMediaStream().audioTracks.size() > 0) {
                return mLocalStream.getMediaStream().audioTracks.get(0);
            }
        }
        return null;
    }

    public void startCameraCapture() {
        if (mMediaFactory == null) {
            return;
        }
        // Starts capture and switches the local video track back on so frames flow again;
        // stopCameraCapture does the reverse. Both do nothing once the factory is released.
        mMediaFactory.startCameraCapture();
        setVideoEnable(true);
    }


    public void stopCameraCapture() {
        if (mMediaFactory == null) {
            return;
        }
        mMediaFactory.stopCameraCapture();
        setVideoEnable(false);
    }

    private void setVideoEnable(boolean enable) {
        VideoTrack videoTrack = getLocalVideoTrack();
        if (videoTrack != null) {
            videoTrack.setEnabled(enable);
        }
    }

    public void setAudioEnable(boolean enable) {
        // The AudioEnable event is logged even when there is no local audio track;
        // audioEnableState changes only when a track was actually toggled.
        HashMap<String, String> map = new HashMap<>();
        map.put("enable", String.valueOf(enable));
        AMRTCLogger.event("conference", "AudioEnable", map);
        AMRTCLogger.debug(TAG, "set audio enable " + enable);
        AudioTrack audioTrack = getLocalAudioTrack();
        if (audioTrack != null) {
            audioTrack.setEnabled(enable);
            audioEnableState = enable;
        }
    }

    //获取mic开启,关闭mic的这个功能
    public boolean getAudioEnableState() {
        return audioEnableState;
    }

    public void enableAudioOutput(boolean enable) {
        AMRTCLogger.debug(TAG, "set audio output enable " + enable);
        if (mMediaFactory != null) {
            mMediaFactory.enableAudioOutput(enable);
        }

    }

    /**
     * Toggles the first video track of a known stream, local or remote. It also sends a modify
     * message {"video":enable,"stream":id} without SDP whenever signaling still exists, even if
     * the id is not found here.
     */
    public void streamVideo(String streamId, boolean enable) {
        AMRTCLogger.info(TAG, "stream video enable " + streamId +"  enable "+enable);
        AMRTCMediaStream mediaStream = findStreamById(streamId);
        if (mediaStream != null) {
            if (mediaStream.getMediaStream() != null) {
                List<VideoTrack> videoTracks = mediaStream.getMediaStream().videoTracks;
                if (videoTracks.size() > 0) {
                    VideoTrack videoTrack = videoTracks.get(0);
                    videoTrack.setEnabled(enable);
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("video", enable);
        jsonObject.put("stream", streamId);
        if (mSignalingConnection != null) {
            mSignalingConnection.sendModifyMessageWithSDP(null, jsonObject);
        }
    }

    /**
     * Same as streamVideo, for the first audio track and an "audio" flag in the modify message.
     */
    public void streamAudio(String streamId, boolean enable) {
        AMRTCLogger.info(TAG, "stream video enable " + streamId +"  enable "+enable);
        AMRTCMediaStream mediaStream = findStreamById(streamId);
        if (mediaStream != null) {
            if (mediaStream.getMediaStream() != null) {
                List<AudioTrack> audioTracks = mediaStream.getMediaStream().audioTracks;
                if (audioTracks.size() > 0) {
                    AudioTrack audioTrack = audioTracks.get(0);
                    audioTrack.setEnabled(enable);
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("audio",enable);
        jsonObject.put("stream",streamId);
        if (mSignalingConnection != null) {
            mSignalingConnection.sendModifyMessageWithSDP(null,jsonObject);
        }
    }

    /**
     * Remote streams are searched first and the local stream only after them, so a remote stream
     * with the same id as the local one wins. A null streamId matches nothing and gives null.
     */
    public AMRTCMediaStream findStreamById(String streamId) {
        AMRTCMediaStream foundStream = null;
        for (AMRTCMediaStream stream : mRemoteStreams) {
            if (stream != null && stream.getStreamId().equals(streamId)) {
                foundStream = stream;
                break;
            }
        }
        if (foundStream == null && mLocalStream != null && mLocalStream.getStreamId().equals(streamId)) {
            foundStream = mLocalStream;
        }
        return foundStream;
    }



    public int getCurrentVideoInputIndex() {
        if (mMediaFactory == null) {
            return 0;
        }
        return mMediaFactory.getCurrentVideoInputIndex();

    }

    public void changeVideoInputDevice(final int deviceIndex, final AMRTCMediaFactory.SwitchDeviceCallBack callBack) {
        AMRTCLogger.info(TAG, "change device change video device by index:" + deviceIndex);
        // Needs a local stream and a factory. The change runs on the caller's thread, not on the
        // worker.
        if (mLocalStream == null || mMediaFactory == null) {
            AMRTCLogger.warn(TAG, "changeVideoInputDevice: there's no camera stream sending yet.");
            return;
        }
        mMediaFactory.changeVideoInputDevice(deviceIndex, callBack);
    }

    public void changeAudioInputDevice(final String newDeviceId) {
        // Queued on the worker, unlike changeAudioOutputDevice, which goes straight to the audio
        // manager on the caller's thread.
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "change audio input device " + newDeviceId);
                if (mMediaFactory == null) {
                    return;
                }
                mMediaFactory.changeAudioInputDevice(newDeviceId);
            }
        });
    }

    public void changeAudioOutputDevice(final AMRTCAudioManager.AudioDevice newDeviceId) {
        AMRTCLogger.info(TAG, "change audio output device " + newDeviceId);
        mAudioManager.selectAudioDevice(newDeviceId);
    }

    /**
     * Reports success = false at once when there is no PeerConnection or ICE is CLOSED or FAILED.
     * Otherwise it asks the legacy getStats API for every report (null track) and reports false if
     * teardown began before the answer came.
     */
    public void getInstantStatusForMedia(final AMRTCStatsCallback callback) {
        if (mPeerConnection == null || mPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CLOSED || mPeerConnection.iceConnectionState() == PeerConnection.IceConnectionState.FAILED) {
            AMRTCLogger.info(TAG, "Get Status but peer connection has been released or not null");
            if (callback != null) {
                callback.onCompleted(false,null);
            }
            return;
        }

        mPeerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] statsReports) {
                if (mIsClosePeerConnection) {
                    AMRTCLogger.info(TAG, "get stats but peer connection has been released");
                    if (callback != null) {
                        callback.onCompleted(false,null);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onCompleted(true,statsReports);
                }

            }
        }, null);

    }

    /**
     * Classifies each "ssrc" report by media type and direction, on the engine's value names
     * (renamed only later): bytesSent means sending and bytesReceived means receiving. Reports
     * whose SSRC or track cannot be matched to the current SDP or local tracks are dropped. The
     * collector callback is not called at all when the query fails.
     */
    private void getStatusForMedia(final AMRTCStatsCollectorCallback callback) {
        getInstantStatusForMedia(new AMRTCStatsCallback() {
            @Override
            public void onCompleted(boolean success, StatsReport[] statsReports) {
                if(!success){
                    return;
                }
                AMRTCStats stats = new AMRTCStats();
                for (int i = 0; i < statsReports.length; i++) {
                    StatsReport statsReport = statsReports[i];
                    if (TextUtils.equals("ssrc", statsReport.type)) {
                        //audio or video
                        Map<String, Object> map = convertStatsValuesToMap(statsReport.values);
                        // String.valueOf turns a missing mediaType into the text "null", which
                        // matches neither branch, so such reports are skipped.
                        String mediaType = String.valueOf(map.get("mediaType"));
                        if (TextUtils.equals("audio", mediaType)) {
                            if (map.containsKey("bytesSent")) {
                                //send audio
                                boolean sendAudio = isSSRCInSdp(statsReport.id, true);
                                if (sendAudio) {
                                    map.put("sendAudio", true);
                                    stats.audioStats.add(map);
                                }

                            } else if (map.containsKey("bytesReceived")) {
                                //recv audio
                                boolean recvAudio = isSSRCInSdp(statsReport.id, false);
                                if (recvAudio) {
                                    map.put("receiveAudio", true);
                                    stats.audioStats.add(map);
                                }
                            }
                        } else if (TextUtils.equals("video", mediaType)) {
                            if (map.containsKey("bytesSent")) {
                                //send video
                                String cameraId = getSendVideoTrackId();
                                String screenId = getSendScreenTrackId();
                                // A sent video report is tagged by matching its googTrackId against
                                // the local track ids; the camera match is tried before the screen
                                // match.
                                if (!TextUtils.isEmpty(cameraId) && cameraId.equals(map.get("googTrackId"))) {
                                    map.put("sendVideo", true);
                                    stats.videoStats.add(map);
                                } else if (!TextUtils.isEmpty(screenId) && screenId.equals(map.get("googTrackId"))) {
                                    map.put("sendScreen", true);
                                    stats.videoStats.add(map);
                                }

                            } else if (map.containsKey("bytesReceived")) {
                                //recv video
                                boolean recvVideo = isSSRCInSdp(statsReport.id, false);
                                if (recvVideo) {
                                    map.put("receiveVideo", true);
                                    stats.videoStats.add(map);
                                }

                            }
                        }
                    } else if ("VideoBwe".equals(statsReport.type)) {
                        // Bandwidth-estimate values are merged into one map; a later VideoBwe
                        // report in the same answer overwrites keys it shares with an earlier one.
                        Map<String, Object> map = convertStatsValuesToMap(statsReport.values);
                        stats.videoBwe.putAll(map);
                    }
                }
                if (callback != null) {
                    callback.onStatsDelivered(stats);
                }
            }
        });
    }

    /**
     * Short names for the engine's stat keys, applied when samples are stored in handleStats and
     * handleAllStats. Keys not listed keep their engine name.
     */
    private HashMap<String, String> mAliasMap = new HashMap<String, String>() {
        {
            //audio
            put("aecDivergentFilterFraction", "aecDFF");
            put("audioInputLevel", "iLevel");
            put("googEchoCancellationQualityMin", "EC_QM");
            put("googEchoCancellationEchoDelayMedian", "EC_EDM");
            put("googEchoCancellationEchoDelayStdDev", "EC_EDSD");
            put("googEchoCancellationReturnLoss", "EC_RL");
            put("googEchoCancellationReturnLossEnhancement", "EC_RLE");
            put("googTypingNoiseState", "typingNS");
            put("audioOutputLevel", "oLevel");
            put("googDecodingCTSG", "decCTSG");
            put("googDecodingCTN", "decCTN");
            put("googDecodingNormal", "decNor");
            put("googDecodingPLC", "decPLC");
            put("googDecodingCNG", "decCNG");
            put("googDecodingPLCCNG", "decPLCCNG");
            put("googExpandRate", "expRate");
            put("bytesReceived", "bytesRecv");
            put("packetsReceived", "packetsRecv");
            put("codecImplementationName", "codec");
            put("googAccelerateRate", "accRate");
            put("googPreemptiveExpandRate", "preExpRate");
            put("googPreferredJitterBufferMs", "preJitBufMs");
            put("googFlushedBuffer", "flushedBuf");
            put("googSecondaryDecodedRate", "sndDecRate");
            put("googSpeechExpandRate", "speechExpRate");
            put("googJitterReceived", "jitRecv");
            put("googAvgEncodeMs", "avgEncMs");
            //video
            put("googBandwidthLimitedResolution", "bwLimitedRes");
            put("googPlisReceived", "plisRecv");
            put("googCpuLimitedResolution", "cpuLimitedRes");
            put("googFrameWidthSent", "sentW");
            put("googFrameRateInput", "inFR");
            put("googFrameRateSent", "sentFR");
            put("googFrameWidthInput", "inW");
            put("googEncodeUsagePercent", "encUsage");
            put("googFirsReceived", "firsRecv");
            put("googFrameHeightInput", "inH");
            put("googFrameHeightSent", "sentH");
            put("googViewLimitedResolution", "viewLimitedRes");
            put("googAdaptationChanges", "adaptChanges");
            put("googNacksReceived", "nacksRecv");
            put("googFirsSent", "firsSent");
            put("googFrameHeightReceived", "recvH");
            put("googFrameRateReceived", "recvFR");
            put("googFrameRateDecoded", "decFR");
            put("googFrameRateOutput", "outFR");
            put("googNacksSent", "nacksSent");
            put("googDecodeMs", "decMs");
            put("googMaxDecodeMs", "maxDecMs");
            put("googTargetDelayMs", "tarDelayMs");
            put("googRenderDelayMs", "renDelayMs");
            put("googFrameWidthReceived", "recvW");
            put("googPlisSent", "plisSent");
            put("googCurrentDelayMs", "curDelayMs");
            put("googJitterBufferMs", "jitBufMs");
            put("googMinPlayoutDelayMs", "syncDelayMs");
            //ssrc
            put("googCaptureStartNtpTimeMs", "Ntp");
            put("googCodecName", "Codec");
            put("googRtt", "Rtt");
            put("googTrackId", "trackId");
            //videoBwe
            put("googActualEncBitrate", "actualEncBr");
            put("googBucketDelay", "bucketDelay");
            put("googAvailableReceiveBandwidth", "availableRecvBw");
            put("googAvailableSendBandwidth", "availableSendBw");
            put("googRetransmitBitrate", "retransBr");
            put("googTargetEncBitrate", "targetEncBr");
            put("googTransmitBitrate", "transBr");
            put("googChannelId", "channelId");
        }
    };

    /**
     * Aliases whose receive values build up as a series over a reporting window. Every other
     * receive key keeps only its first sample of the window; for example "recvFR" grows to ten
     * values in a full window, while "recvW" keeps one.
     */
    private List<String> mStatsList = new ArrayList<String>() {
        {
            add("expRate");
            add("accRate");
            add("preJitBufMs");
            add("flushedBuf");
            add("sndDecRate");
            add("speechExpRate");
            add("recvFR");
            add("decFR");
            add("outFR");
            add("nacksSent");
            add("curDelayMs");
            add("jitBufMs");
            add("syncDelayMs");
        }
    };
    /**
     * Receive accumulators keyed by SSRC and then by alias, holding the current window's samples;
     * clearLocalStats empties them after each group is delivered.
     */
    private Map<String, Map<String, List<Object>>> recvAudioMap = new HashMap<>(10);
    private Map<String, Map<String, List<Object>>> recvVideoMap = new HashMap<>(10);
    /**
     * Latest send snapshot for each kind, under "sendAudio", "sendVideo" and "sendVideoBwe". At
     * the end of a window the inner maps are emptied, not removed.
     */
    private Map<String, Map<String, Object>> sendMap = new HashMap<>(10);
    /**
     * Reused wrapper that holds one receive map at a time while it is turned into JSON.
     */
    private Map<String, Object> reportMap = new HashMap<>();
    /**
     * Count of samples in the current window; when it reaches 10, the group is delivered and the
     * count goes back to 0.
     */
    private int mDataCount = 0;

    public void startGetStats(final AMRTCStatsGroupListener amrtcStatsGroupListener) {
        // Polls every second after a one-second delay. A failed query delivers nothing and does
        // not raise the count, so a window can last longer than ten seconds. Each call to this
        // method adds one more job, and all jobs share the same counter and maps.
        mStatsScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {

                getStatusForMedia(new AMRTCStatsCollectorCallback() {
                    @Override
                    public void onStatsDelivered(AMRTCStats stats) {
                        mDataCount++;
                        handleAllStats(stats);
                        // Up to three JSON strings per window: recvAudio and recvVideo only when
                        // they are not empty, and the send map every time, even if all its inner
                        // maps are empty.
                        if (mDataCount == 10) {
                            if (amrtcStatsGroupListener != null) {
                                //recv audio
                                if (recvAudioMap.size() > 0) {
                                    reportMap.clear();
                                    reportMap.put("recvAudio", recvAudioMap);
                                    amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(reportMap));
                                }

                                //recv video
                                if (recvVideoMap.size() > 0) {
                                    reportMap.clear();
                                    reportMap.put("recvVideo", recvVideoMap);
                                    amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(reportMap));
                                }

                                //send audio video
                                amrtcStatsGroupListener.onGetStatsGroup(JSON.toJSONString(sendMap));
                            }
                            clearLocalStats();
                            mDataCount = 0;
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);

    }

    /**
     * Send maps are emptied in place, so a window with no send samples still reports its keys,
     * each with an empty object, for example {"sendAudio":{}}.
     */
    private void clearLocalStats() {
        recvAudioMap.clear();
        recvVideoMap.clear();
        Set<String> sendKeys = sendMap.keySet();
        for (String key : sendKeys) {
            Map<String, Object> sendData = sendMap.get(key);
            if (sendData != null) {
                sendData.clear();
            }
        }
    }

    /**
     * Merges one sample: the audio and video lists go through handleStats, and then the bandwidth
     * estimate fully replaces the previous one under "sendVideoBwe".
     */
    private void handleAllStats(AMRTCStats amrtcStats) {
        //audio
        handleStats(amrtcStats.audioStats, "receiveAudio", recvAudioMap, "sendAudio", "sendAudio");
        //video
        handleStats(amrtcStats.videoStats, "receiveVideo", recvVideoMap, "sendVideo", "sendVideo");
        // videoBwe

        Set<String> keys = amrtcStats.videoBwe.keySet();
        // Cleared before filling, so keys missing from this sample do not carry over from the last
        // one.
        Map<String, Object> videoBweData = sendMap.get("sendVideoBwe");
        if (videoBweData == null) {
            videoBweData = new HashMap<>();
            sendMap.put("sendVideoBwe", videoBweData);
        } else {
            videoBweData.clear();
        }

        for (String key : keys) {
            String alias = mAliasMap.get(key);
            if (TextUtils.isEmpty(alias)) {
                alias = key;
            }
            videoBweData.put(alias, amrtcStats.videoBwe.get(key));
        }
    }

    /**
     * Shared by audio and video. recvFlagKey and sendFlagKey are the flag keys set in
     * getStatusForMedia, recvMap is the per-SSRC receive accumulator, and sendMapKey is the key
     * under sendMap.
     */
    private void handleStats(List<Map<String, Object>> statsList, String recvFlagKey, Map<String, Map<String, List<Object>>> recvMap, String sendFlagKey, String sendMapKey) {
        for (Map<String, Object> mediaStats : statsList) {
            //接收
            Object recvFlag = mediaStats.get(recvFlagKey);
            if (recvFlag != null && (Boolean) recvFlag) {
                // The receive map is keyed by the report's "ssrc" value; a report without one is
                // stored under a null key, which HashMap allows.
                String ssrc = (String) mediaStats.get("ssrc");
                Map<String, List<Object>> recvData = recvMap.get(ssrc);
                if (recvData == null) {
                    recvData = new HashMap<>();
                    recvMap.put(ssrc, recvData);
                }

                Set<String> keySet = mediaStats.keySet();
                for (String key : keySet) {
                    Object value = mediaStats.get(key);
                    String alias = mAliasMap.get(key);
                    if (TextUtils.isEmpty(alias)) {
                        alias = key;
                    }

                    // With two samples of one SSRC in a window, a series alias such as "jitBufMs"
                    // ends as [a, b], while a non-series alias such as "recvH" stays [a].
                    List<Object> values = recvData.get(alias);
                    if (values == null) {
                        values = new ArrayList<>();
                        values.add(value);
                        recvData.put(alias, values);
                    } else {
                        if (values.size() == 0) {
                            values.add(value);
                        } else {
                            //if contains add
                            if (mStatsList.contains(alias)) {
                                values.add(value);
                            }
                        }
                    }


                }
            }

            //发送
            Object sendFlag = mediaStats.get(sendFlagKey);
            if (sendFlag != null && (Boolean) sendFlag) {
                Map<String, Object> sendData = sendMap.get(sendMapKey);
                if (sendData == null) {
                    sendData = new HashMap<>();
                    sendMap.put(sendMapKey, sendData);
                }
                // Each send sample replaces the previous one, so the send report shows only the
                // last sample of the window; when several send reports of one kind arrive, the one
                // processed last wins.
                sendData.clear();
                Set<String> keySet = mediaStats.keySet();
                for (String key : keySet) {
                    Object value = mediaStats.get(key);
                    String alias = mAliasMap.get(key);
                    if (TextUtils.isEmpty(alias)) {
                        alias = key;
                    }
                    sendData.put(alias, value);
                }
            }

        }
    }

    /**
     * Values stay the strings the legacy API gives. A name that appears twice keeps its last
     * value, and a null or empty array gives an empty map.
     */
    private Map<String, Object> convertStatsValuesToMap(StatsReport.Value[] values) {
        Map<String, Object> valueMap = new HashMap<>();
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                StatsReport.Value value = values[i];
                valueMap.put(value.name, value.value);
            }
        }
        return valueMap;
    }


    //ice restart
    public void connectIceRestart() {
        // Builds a fresh offer with IceRestart plus the same constraints as createPeerConnection,
        // calling createOffer directly on the caller's thread rather than on the worker. The offer
        // is applied only in STABLE and is sent as a modify message; in any other state it is
        // logged and dropped, not queued.
        AMRTCLogger.info(TAG, " connect ice restart ");
        AMRTCLogger.event(TAG, "iceRestart", null);
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mDataChannelFlag) {
            constraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio ? "true" : "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        mPeerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                    // Rewritten like every other local SDP before it is set, so the Opus, tag and
                    // simulcast changes are kept after the restart.
                    String afterSdpStr = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                    mLocalSdp = new SessionDescription(sessionDescription.type, afterSdpStr);
                    AMRTCLogger.info(TAG, " connect ice restart and set local sdp " + mLocalSdp);
                    mPeerConnection.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            if (mSignalingConnection != null) {
                                mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                            }
                        }

                        @Override
                        public void onCreateFailure(String error) {

                        }

                        @Override
                        public void onSetFailure(String error) {
                            AMRTCLogger.error(TAG, "set local sdp failed " + error);
                            Map<String, String> maps = new HashMap<>();
                            maps.put("errMsg", "setLocalDescriptionOnFailed");
                            maps.put("errCode", "301");
                            maps.put("value", "signalError");
                            AMRTCLogger.event(TAG, "signalError", maps);
                        }
                    }, mLocalSdp);
                } else {
                    AMRTCLogger.error(TAG, "create offer success and peerConnection state is not stable");
                }
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String error) {
                AMRTCLogger.error(TAG, "create sdp failed with " + error);
                Map<String, String> maps = new HashMap<>();
                maps.put("errMsg", "createOfferFailed");
                maps.put("errCode", "302");
                maps.put("value", "signalError");
                AMRTCLogger.event(TAG, "signalError", maps);
            }

            @Override
            public void onSetFailure(String error) {

            }
        }, constraints);


    }

    /**
     * Must run after factory init. The constraints are kept in mMediaConstraints because
     * onRenegotiationNeeded reuses them for every later offer, and an AEC dump requested earlier
     * is started again on the new connection.
     */
    private void createPeerConnection(List<AMRTCIceServer> iceServers) {
        List<PeerConnection.IceServer> iceServerList = new ArrayList<>();
        for (AMRTCIceServer amrtcIceServer : iceServers) {
            iceServerList.add(amrtcIceServer.convertToWebrtcServer());
        }
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServerList);
        // Continual gathering keeps collecting candidates after the first pass; each one is sent
        // through onIceCandidate.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.enableRtpDataChannel = true;
        mMediaConstraints = new MediaConstraints();
        mMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (mDataChannelFlag) {
            mMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        }
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio ? "true" : "false"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        mMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));

        mPeerConnection = mMediaFactory.createPeerConnectionWithConfiguration(rtcConfig, mMediaConstraints, this);
            // The data channel is ordered and registers this object for its state and message
            // callbacks, handled in onStateChange and onMessage.
            if (mDataChannelFlag) {
                // Create DataChannel
                DataChannel.Init init = new DataChannel.Init();
                init.ordered = true;
                mDataChannel = mPeerConnection.createDataChannel("SaturnDataChannel", init);
                mDataChannel.registerObserver(this);
                AMRTCLogger.info(TAG, " create data channel ");
            }
        if (!TextUtils.isEmpty(mAecFilePath)) {
            mMediaFactory.startAecDump(mAecFilePath, mAecDumpLimitSize);
        }
    }


    /**
     * Runs only once. The stats scheduler stops at once; the release task goes to the worker
     * behind any earlier tasks; then the executor is shut down. The release stops capture and
     * playback, ends any AEC dump, disposes the data channel before the PeerConnection, and
     * releases the factory last.
     */
    private void destroyConnection() {
        if (mIsClosePeerConnection) {
            AMRTCLogger.debug(TAG, "connection has been released");
            return;
        }
        if (mStatsScheduler != null && !mStatsScheduler.isShutdown()) {
            mStatsScheduler.shutdownNow();
            mStatsScheduler = null;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "destroy media connection");
                // Set first, so that stats answers and renegotiation requests arriving during the
                // release report failure or return early.
                mIsClosePeerConnection = true;
                if (mLocalStream != null && mLocalStream.isHasVideo()) {
                    AMRTCLogger.info(TAG, "release local view");
                    mMediaFactory.stopCameraCapture();
                    mLocalStream.stopPlay();
                } else if (mLocalStream != null && mLocalStream.isHasScreen()) {
                    //release screen share
                    mMediaFactory.stopScreenCapture();
                    mLocalStream.stopPlay();
                }
                mLocalStream = null;
                for (AMRTCMediaStream stream : mRemoteStreams) {
                    AMRTCLogger.info(TAG, "release remote view");
                    stream.stopPlay();
                }
                mRemoteStreams.clear();

                //close aec
                if (!TextUtils.isEmpty(mAecFilePath)) {
                    mAecFilePath = "";
                    mMediaFactory.stopAecDump();
                }
                if (mDataChannel != null) {
                    mDataChannel.dispose();
                    mDataChannel = null;
                }
                if (mPeerConnection != null) {
                    mPeerConnection.dispose();
                    mPeerConnection = null;
                }
                mMediaFactory.release();
                mMediaFactory = null;
            }
        });
        // shutdown lets the release task that is already queued finish, and setting the field to
        // null makes submitTask drop all later work.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
            mExecutorService = null;
        }
    }


    //sdp
    private String regularSdpString(String sdpString, String remoteSdpString) {
        // add opus param
        if (mLocalStream != null && mLocalStream.isMain() && mLocalStream.getMediaStream() != null) {
            // Only a main local stream with at least one audio track gets Opus changes: 16000 for
            // max average bitrate and for max playback rate, 10 ms min ptime, mono, with DTX,
            // in-band FEC and NACK on.
            if (mLocalStream.getMediaStream().audioTracks.size() > 0) {
                OpusParam opusParam = new OpusParam();
                opusParam.maxAverageBitrate = 16000;
                opusParam.maxPlaybackRate = 16000;
                opusParam.minPtime = 10;
                opusParam.stereo = false;
                opusParam.useDtx = true;
                opusParam.useInbandFec = true;
                opusParam.nack = true;
                // aaFec starts as the local SDP's version when there is one, and as 0 otherwise.
                String localAAFVersion = ALSdpUtils.al_sdpByGetAAFecVersion(sdpString);
                if (TextUtils.isEmpty(localAAFVersion)) {
                    opusParam.aaFec = 0;
                } else {
                    opusParam.aaFec = Integer.valueOf(localAAFVersion);
                }

                // With a remote SDP, aaFec is kept only when both sides give the same non-empty
                // version, and then in-band FEC and NACK are turned off. Example: local "2" and
                // remote "2" give aaFec 2 with FEC off; local "2" and remote "3" give aaFec 0 with
                // FEC on. Without a remote SDP, the local version is kept and FEC stays on.
                if (!TextUtils.isEmpty(remoteSdpString)) {
                    String remoteAAFVersion = ALSdpUtils.al_sdpByGetAAFecVersion(remoteSdpString);
                    if (TextUtils.isEmpty(remoteAAFVersion)
                            || TextUtils.isEmpty(localAAFVersion)
                            || !remoteAAFVersion.equals(localAAFVersion)) {
                        opusParam.aaFec = 0;
                    } else {
                        opusParam.useInbandFec = false;
                        opusParam.nack = false;
                    }
                }
                AMRTCLogger.info(TAG, "modify opus param " + sdpString);
                sdpString = ALSdpUtils.al_sdpByModifyOpusParam(opusParam, sdpString);
            }

        }


        // Whenever a local stream exists, the tag with its id and type is inserted, whether or not
        // the stream is main.
        if (mLocalStream != null) {
            sdpString = ALSdpUtils.al_sdpByInsertingSaturnTagWithStreamId(mLocalStream.getStreamId(), mLocalStream.getType(), sdpString);
        }

        AMRTCLogger.info(TAG, "al_sdpByInsertingSaturnTagWithStreamId " + sdpString);
        boolean hasVideo = false;
        if (mLocalStream != null
                && mLocalStream.getMediaStream() != null
                && mLocalStream.isMain()) {
            if (mLocalStream.getMediaStream().videoTracks.size() > 0) {
                hasVideo = true;
            }
        }
        // The simulcast group is added at most once: any "SIM" text already in the SDP skips the
        // insertion.
        if (mUseSimulcast && hasVideo) {
            boolean isSIM = sdpString.contains("SIM");
            if (!isSIM) {
                sdpString = ALSdpUtils.al_sdpByInsertingSSRCGroupSIM(sdpString);
                AMRTCLogger.info(TAG, "al_sdpByInsertingSSRCGroupSIM " + sdpString);
            }
        }
        return sdpString;
    }

    /**
     * Answers a remote offer on the worker. The answer is set only while the state is still
     * HAVE_REMOTE_OFFER, is rewritten like offers, and is sent as an answer message once it is
     * set. A failure to set it is only logged.
     */
    private void createAnswer() {
        AMRTCLogger.debug(TAG, "create answer");
        submitTask(new Runnable() {
            @Override
            public void run() {
                MediaConstraints constraints = new MediaConstraints();
                // Only the receive flags are passed here; audio reception follows isReceiveAudio
                // and video is always requested.
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", isReceiveAudio ? "true" : "false"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                mPeerConnection.createAnswer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (mPeerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                            String afterSdpStr = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            mLocalSdp = new SessionDescription(sessionDescription.type, afterSdpStr);
                            AMRTCLogger.info(TAG, " create answer and set local sdp " + mLocalSdp);
                            mPeerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

                                }

                                @Override
                                public void onSetSuccess() {
                                    if (mSignalingConnection != null) {
                                        mSignalingConnection.sendAnswerMessageWithSDP(mLocalSdp);
                                    }
                                }

                                @Override
                                public void onCreateFailure(String error) {

                                }

                                @Override
                                public void onSetFailure(String error) {
                                    AMRTCLogger.error(TAG, "set local sdp failed " + error);
                                }
                            }, mLocalSdp);

                        } else {
                            AMRTCLogger.error(TAG, "create answer success and peerConnection state is not have-remote-offer");
                        }
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String error) {
                        AMRTCLogger.error(TAG, "create answer failed " + error);
                        Map<String, String> maps = new HashMap<>();
                        maps.put("errMsg", "createAnswerFailed");
                        maps.put("errCode", "303");
                        maps.put("value", "signalError");
                        AMRTCLogger.event(TAG, "signalError", maps);
                    }

                    @Override
                    public void onSetFailure(String error) {

                    }
                }, constraints);
            }
        });
    }

    /**
     * One half of the factory and signaling handshake. When the factory is ready, it builds the
     * PeerConnection here and reports Connected; otherwise it leaves that to onInitSuccess. A
     * false result does nothing.
     */
    @Override
    public void connectSignaling(boolean success) {
        if (success) {
            AMRTCLogger.info(TAG, "connectSignaling success ");
            //SignalingState.Connected
            if (mIsFactoryInit) {
                AMRTCLogger.info(TAG, "init PeerConnection ");
                //** delay to init peerConnection
                createPeerConnection(getIceServersFromParam());
                if (mAMRTCMediaConnectionEventCallback != null) {
                    mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
                }
            } else {
                isNeedCreatePeerConnection = true;
            }
        }
    }

    @Override
    public void onInitSuccess() {
        mIsFactoryInit = true;
        AMRTCLogger.info(TAG, "peerConnection Factory onInitSuccess success ");
        if (isNeedCreatePeerConnection) {
            AMRTCLogger.info(TAG, "init PeerConnection ");
            //** delay to init peerConnection
            createPeerConnection(getIceServersFromParam());
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
            }
        }
    }

    @Override
    public void getRemoteSdp(String sdpString, String type, JSONObject extend) {
        // Every type other than "answer" is treated as an offer, and extend is not used.
        SessionDescription.Type webrtcType = SessionDescription.Type.OFFER;
        if ("answer".equals(type)) {
            webrtcType = SessionDescription.Type.ANSWER;
        }
        SessionDescription sessionDescription = new SessionDescription(webrtcType, sdpString);
        setRemoteDescriptionInternal(sessionDescription);
    }

    /**
     * Runs on the worker and does nothing when there is no PeerConnection. mRemoteSdp is stored
     * only after success, an accepted offer leads to createAnswer, and a failure logs a 304
     * signalError event.
     */
    private void setRemoteDescriptionInternal(final SessionDescription sessionDescription) {
        AMRTCLogger.info(TAG, "[SignalingState setting remote sdp]");
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mPeerConnection != null) {
                    mPeerConnection.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {

                        }

                        @Override
                        public void onSetSuccess() {
                            AMRTCLogger.info(TAG, "set remote sdp success " + sessionDescription.description);
                            mRemoteSdp = sessionDescription;
                            if (sessionDescription.type == SessionDescription.Type.OFFER) {
                                createAnswer();
                            }
                        }

                        @Override
                        public void onCreateFailure(String error) {

                        }

                        @Override
                        public void onSetFailure(String error) {
                            AMRTCLogger.error(TAG, "set remote sdp failed  " + error);
                            Map<String, String> maps = new HashMap<>();
                            maps.put("errMsg", "setRemoteDescriptionFailed");
                            maps.put("errCode", "304");
                            maps.put("value", "signalError");
                            AMRTCLogger.event(TAG, "signalError", maps);
                        }
                    }, sessionDescription);
                }
            }
        });
    }

    /**
     * For add, each entry in "streams" goes to handleAddStream, filtered by mSubscribeIds when the
     * limit is on. For remove, the app is only told; the entry stays in mRemoteStreams until the
     * engine's onRemoveStream removes it.
     */
    @Override
    public void getStreamChange(JSONObject content, boolean add) {
        if (add) {
            JSONArray streams = content.getJSONArray("streams");
            if (streams != null && streams.size() > 0) {
                int size = streams.size();
                for (int i = 0; i < size; i++) {
                    JSONObject streamObject = streams.getJSONObject(i);
                    /**limit subscribe
                     *1.控制增量的信息，如果是未开启限制，直接放过
                     *2.如果开启限制，但是id不包含相应的id，也是拦截住
                     *3.如果包含在内，直接放过
                     *
                     *4.如果是移除直接收到单个，不存在增量和限制的情况
                     */
                    if (isEnableSubscribeLimit) {
                        if (mSubscribeIds.contains(streamObject.getString("id"))) {
                            handleAddStream(streamObject);
                        } else {
                            AMRTCLogger.error(TAG, "on streams add , subscirbeIds no contains current stream , ignore this stream");
                        }
                    } else {
                        handleAddStream(streamObject);
                    }

                }
            } else {
                AMRTCLogger.error(TAG, "on streams add , but streams is empty");
            }

        } else {
            String streamId = content.getString("stream");
            AMRTCMediaStream stream = findStreamById(streamId);
            if (stream != null && mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved, stream);
            } else {
                AMRTCLogger.error(TAG, "on streams remove , but stream  is empty");
            }
        }
    }

    /**
     * Reuses an existing entry with the same id, so repeated announcements do not create duplicate
     * entries, but the Added event is sent each time.
     */
    private void handleAddStream(JSONObject streamObject) {
        AMRTCMediaStream stream = findStreamById(streamObject.getString("id"));
        if (stream == null) {
            AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder()
                    .local(false).id(streamObject.getString("id"))
                    .mtype(streamObject.getString("mtype"))
                    .display(streamObject.getString("display"))
                    .build();
            stream = new AMRTCMediaStream(options, null);
            mRemoteStreams.add(stream);
        }

        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded, stream);
        }
    }

    @Override
    public void ringSignaling(JSONObject content) {
        // A missing "ringback" reads as false.
        boolean ringBack = content.getBooleanValue("ringback");
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRing(ringBack);
        }
    }

    @Override
    public void answerSignaling(SessionDescription sdp) {
        // The Answer event is reported at once, before the queued setRemoteDescription has run or
        // succeeded.
        setRemoteDescriptionInternal(sdp);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventAnswer);
        }
    }

    @Override
    public void getSignalResponseError(JSONObject content) {
        if (mAMRTCMediaConnectionEventCallback != null) {
            // A missing "responseCode" reads as 0.
            mAMRTCMediaConnectionEventCallback.onSignalError(content.getIntValue("responseCode"), content.getString("responseMsg"));
        }
    }

    /**
     * A hangup ended by the server only notifies through onHangUp and tears nothing down here. Any
     * other hangup tears down the connection and a self-created transport, then reports
     * Disconnected.
     */
    @Override
    public void hangupSignaling(JSONObject content, boolean endByServer) {
        AMRTCLogger.error(TAG, "hangupSignaling , content is " + content.toJSONString());
        if (endByServer) {
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onHangUp(content.getIntValue("causeCode"), content.getString("cause"));
            }
        } else {
            //whether endByLocal
            destroyConnection();
            destroyTransport();
            if (mAMRTCMediaConnectionEventCallback != null) {
                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDisconnected);
            }
        }
    }

    @Override
    public void signalingConnectedFailed(JSONObject content) {
        AMRTCLogger.error(TAG, "signalingConnectedFailed " + content);
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onHangUp(content.getIntValue("causeCode"), content.getString("cause"));
        }
    }

    @Override
    public void onNetGrade(JSONObject content) {
        String streamID = content.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamID);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            stream.updateNetGrade(content.getIntValue("grade"));
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetGrade, stream);
        } else {
            AMRTCLogger.error(TAG, "onNetGrade failed ,can't find stream by Id " + streamID);
        }
    }

    @Override
    public void onNetWeak(JSONObject content) {
        String streamID = content.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamID);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            String status = content.getString("status");
            String netStatus = AMRTCMediaStream.NetStatus.STATUS_NORMAL;
            boolean netWeak = false;
            if (content.containsKey("weak")) {
                netWeak = content.getBooleanValue("weak");
            }
            if (AMRTCMediaStream.NetStatus.STATUS_DISCONNECT.equalsIgnoreCase(status)) {
                netStatus = AMRTCMediaStream.NetStatus.STATUS_DISCONNECT;
            } else if (AMRTCMediaStream.NetStatus.STATUS_WEAK.equalsIgnoreCase(status)) {
                netStatus = AMRTCMediaStream.NetStatus.STATUS_WEAK;
            }
            if (netWeak && TextUtils.equals(netStatus, AMRTCMediaStream.NetStatus.STATUS_NORMAL)) {
                netStatus = AMRTCMediaStream.NetStatus.STATUS_WEAK;
            }
            stream.updateNetStatus(netStatus);
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventNetWeak, stream);
        } else {
            AMRTCLogger.error(TAG, "onNetWeak failed ,can't find stream by Id " + streamID);
        }
    }

    @Override
    public void onCloseVideo(JSONObject content) {
        String streamID = content.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamID);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamNotReceive, stream);
        } else {
            AMRTCLogger.error(TAG, " close video failed ,can't find stream by Id " + streamID);
        }
    }

    @Override
    public void onOpenVideo(JSONObject content) {
        String streamID = content.getString("stream");
        AMRTCMediaStream stream = findStreamById(streamID);
        if (mAMRTCMediaConnectionEventCallback != null && stream != null) {
            mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamReceive, stream);
        } else {
            AMRTCLogger.error(TAG, " open video failed ,can't find stream by Id " + streamID);
        }
    }

    @Override
    public void onGetSignalStateToSls(JSONObject param) {

    }

    @Override
    public void onGetSignalChannelOpenState(boolean open) {
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(open ? AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateOpen : AMRTCMediaConnectionEvent.AMRTCMediaConnectionSignalingChannelStateClose);
        }
    }

    /**
     * peerConnection observer*
     */
    @Override
    public void onSignalingChange(final PeerConnection.SignalingState signalingState) {
        // Replays deferred work on each STABLE transition: one queued stream action if there is
        // any, otherwise one cached offer. So stream actions go before offers, and each further
        // item waits for the next STABLE.
        AMRTCLogger.info(TAG, "[onSignalingChange]: " + signalingState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                switch (signalingState) {
                    case STABLE:
                        if (mCacheMediaStreamActions.size() > 0) {
                            //先处理流相关
                            AMRTCLogger.info(TAG, "[onSignalingChange stable and handle cache action ] ");
                            // Subscribe and unsubscribe check the state again and may queue the
                            // action once more; publish and unpublish go straight to addStream and
                            // removeStream.
                            AMRTCMediaStreamAction action = mCacheMediaStreamActions.poll();
                            AMRTCLogger.info(TAG, "[handle cache action ]  " + action);
                            switch (action.mediaAction) {
                                case AMRTCMediaStreamAction.MEDIA_ACTION_PUBLISH:
                                    addStream(action.mediaStream);
                                    break;
                                case AMRTCMediaStreamAction.MEDIA_ACTION_UNPUBLISH:
                                    removeStream(action.mediaStream);
                                    break;
                                case AMRTCMediaStreamAction.MEDIA_ACTION_SUBSCRIBE:
                                    subscribeStream(action.mediaStream);
                                    break;
                                case AMRTCMediaStreamAction.MEDIA_ACTION_UNSUBSCRIBE:
                                    unsubscribeStream(action.mediaStream);
                                    break;
                                default:
                                    break;
                            }
                        } else if (mCacheLocalSessionDescription.size() > 0) {
                            // The cached offer is rewritten with the local stream and remote SDP
                            // as they are at replay time, not as they were when it was created.
                            SessionDescription sessionDescription = mCacheLocalSessionDescription.poll();
                            String afterSdpStr = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            mLocalSdp = new SessionDescription(sessionDescription.type, afterSdpStr);
                            AMRTCLogger.info(TAG, "on signal change set local sdp " + afterSdpStr);
                            mPeerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

                                }

                                @Override
                                public void onSetSuccess() {
                                    AMRTCLogger.info(TAG, "set local sdp success");
                                    // Same invite-or-modify choice as in onRenegotiationNeeded,
                                    // through the shared first-SDP flag.
                                    if (mIsFirstCreateSDP) {
                                        if (mSignalingConnection != null) {
                                            mSignalingConnection.sendInviteMessageWithSDP(mLocalSdp);
                                        }
                                        mIsFirstCreateSDP = false;
                                    } else {
                                        if (mSignalingConnection != null) {
                                            mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                        }
                                    }

                                }

                                @Override
                                public void onCreateFailure(String error) {

                                }

                                @Override
                                public void onSetFailure(String error) {
                                    AMRTCLogger.info(TAG, "set local sdp failed  " + error);
                                    Map<String, String> maps = new HashMap<>();
                                    maps.put("errMsg", "setLocalDescriptionFailed");
                                    maps.put("errCode", "301");
                                    maps.put("value", "signalError");
                                    AMRTCLogger.event(TAG, "signalError", maps);
                                }
                            }, mLocalSdp);

                        }
                        break;
                    case HAVE_LOCAL_OFFER:

                        break;
                    case HAVE_LOCAL_PRANSWER:

                        break;
                    case HAVE_REMOTE_OFFER:

                        break;
                    case HAVE_REMOTE_PRANSWER:

                        break;
                    case CLOSED:
                        // Clears the success flag, so a new negotiation on a fresh state reports
                        // success again.
                        mMediaNegotiationSuccess = false;
                        break;
                }
            }
        });

    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {

        // Each candidate is sent as a MEDIA_CANDIDATE info message carrying sdpMLineIndex, sdpMid
        // and the candidate line; its type is then added to mIceCandidateStage.
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "[onIceCandidate] iceCandidate" + iceCandidate);
                JSONObject content = new JSONObject();
                JSONObject candidateObject = new JSONObject();
                content.put("candidate", candidateObject);
                candidateObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                candidateObject.put("sdpMid", iceCandidate.sdpMid);
                candidateObject.put("candidate", iceCandidate.sdp);
                if (mSignalingConnection != null) {
                    mSignalingConnection.sendInfoMessageWithSDP(AMRTCSignalingMediaInfoType.MEDIA_CANDIDATE, content);
                }
                Map<String, Object> map = convertIceCandidateToMap(iceCandidate.sdp);
                String type = map.get("type").toString();
                if (TextUtils.isEmpty(mIceCandidateStage)) {
                    mIceCandidateStage = type;
                } else if (!mIceCandidateStage.contains(type)) {
                    mIceCandidateStage = String.format("%s, %s", mIceCandidateStage, type);
                }
            }
        });

    }

    /**
     * Splits the text after "candidate:" on single spaces. In the standard layout (foundation,
     * component, protocol, priority, address, port, "typ", type), index 7 is the type. A line
     * without "candidate:" or with fewer than eight fields gives an empty map.
     */
    private Map<String, Object> convertIceCandidateToMap(String sdpString) {
        Map<String, Object> valueMap = new HashMap<>();
        String candidatePrefix = "candidate:";
        String candidateSdp = sdpString;
        int pos = candidateSdp.indexOf(candidatePrefix);
        if (pos > -1) {
            candidateSdp = candidateSdp.substring(pos + candidatePrefix.length());
            String[] candidateItems = candidateSdp.split(" ");
            if (candidateItems.length >= 8) {
                valueMap.put("component", candidateItems[1]);
                valueMap.put("type", candidateItems[7]);
                valueMap.put("foundation", candidateItems[0]);
                valueMap.put("protocol", candidateItems[2]);
                valueMap.put("address", candidateItems[4]);
                valueMap.put("port", candidateItems[5]);
                valueMap.put("priority", candidateItems[3]);
                valueMap.put("fields", candidateItems);
            }
        }
        return valueMap;
    }

    @Override
    public void onRenegotiationNeeded() {
        // Returns early once teardown has begun. Otherwise, on the worker, it creates an offer
        // with the stored constraints; in STABLE the offer is rewritten, stored in mLocalSdp and
        // set, and the first success sends an invite while later ones send a modify.
        if (mIsClosePeerConnection) {
            AMRTCLogger.warn(TAG, "onRenegotiationNeeded but peerConnection close or localStream is null");
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, " creating local sdp");
                if (mPeerConnection == null || mPeerConnection.signalingState() == PeerConnection.SignalingState.CLOSED) {
                    return;
                }
                mPeerConnection.createOffer(new SdpObserver() {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        if (mPeerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                            AMRTCLogger.info(TAG, " get sdp " + sessionDescription.description);
                            String afterSdpStr = regularSdpString(sessionDescription.description, mRemoteSdp != null ? mRemoteSdp.description : "");
                            mLocalSdp = new SessionDescription(sessionDescription.type, afterSdpStr);
                            AMRTCLogger.info(TAG, "set local sdp " + afterSdpStr);
                            mPeerConnection.setLocalDescription(new SdpObserver() {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {

                                }

                                @Override
                                public void onSetSuccess() {
                                    AMRTCLogger.info(TAG, "set local sdp success");
                                    if (mIsFirstCreateSDP) {
                                        if (mSignalingConnection != null) {
                                            mSignalingConnection.sendInviteMessageWithSDP(mLocalSdp);
                                        }
                                        mIsFirstCreateSDP = false;
                                    } else {
                                        if (mSignalingConnection != null) {
                                            mSignalingConnection.sendModifyMessageWithSDP(mLocalSdp, null);
                                        }
                                    }

                                }

                                @Override
                                public void onCreateFailure(String error) {

                                }

                                @Override
                                public void onSetFailure(String error) {
                                    AMRTCLogger.info(TAG, "set local sdp failed  " + error);
                                    Map<String, String> maps = new HashMap<>();
                                    maps.put("errMsg", "setLocalDescriptionFailed");
                                    maps.put("errCode", "301");
                                    maps.put("value", "signalError");
                                    AMRTCLogger.event(TAG, "signalError", maps);
                                }
                            }, mLocalSdp);

                        } else {
                            // In any other state that is not closed, the raw offer is cached
                            // without rewriting; onSignalingChange rewrites it when it replays it.
                            if (mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                                AMRTCLogger.debug(TAG, "peerConnection.signalingState is not RTCSignalingStateStable");
                                mCacheLocalSessionDescription.offer(sessionDescription);
                            }
                        }
                    }

                    @Override
                    public void onSetSuccess() {

                    }

                    @Override
                    public void onCreateFailure(String error) {
                        AMRTCLogger.error(TAG, "create sdp failed with " + error);
                    }

                    @Override
                    public void onSetFailure(String error) {

                    }
                }, mMediaConstraints);
            }
        });
    }

    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
        // CONNECTED and COMPLETED both report success, once per run because of
        // mMediaNegotiationSuccess. FAILED reports failure every time, and DISCONNECTED is only
        // logged, with no event.
        AMRTCLogger.info(TAG, "onIceConnectionChange" + iceConnectionState);
        submitTask(new Runnable() {
            @Override
            public void run() {
                switch (iceConnectionState) {
                    case NEW:

                        break;
                    case CHECKING:

                        break;
                    case CONNECTED:
                    case COMPLETED:
                        if (!mMediaNegotiationSuccess) {
                            AMRTCLogger.info(TAG, "[IceConnectionState]:RTCIceConnectionStateCompleted");
                            mMediaNegotiationSuccess = true;
                            if (mAMRTCMediaConnectionEventCallback != null) {
                                mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
                            }
                        }
                        break;
                    case FAILED:
                        AMRTCLogger.error(TAG, "[IceConnectionState]:RTCIceConnectionStateFailed");
                        mMediaNegotiationSuccess = false;
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationFailed);
                        }
                        break;
                    case DISCONNECTED:
                        AMRTCLogger.error(TAG, "[IceConnectionState]:RTCIceConnectionStateDisconnected");
                        break;
                    case CLOSED:
                        mMediaNegotiationSuccess = false;
                        AMRTCLogger.warn(TAG, "[IceConnectionState]:RTCIceConnectionStateClosed");
                        break;
                }
            }
        });

    }


    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {

    }

    @Override
    public void onIceGatheringChange(final PeerConnection.IceGatheringState iceGatheringState) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                AMRTCLogger.info(TAG, "[onIceGatheringChange]: " + iceGatheringState);
                // On COMPLETE, sends an "end-of-candidates" marker as a candidate info message
                // through the same channel as the candidates.
                if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                    JSONObject content = new JSONObject();
                    content.put("candidate", "end-of-candidates");
                    if (mSignalingConnection != null) {
                        mSignalingConnection.sendInfoMessageWithSDP(AMRTCSignalingMediaInfoType.MEDIA_CANDIDATE, content);
                    }
                }
            }
        });

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        AMRTCLogger.info(TAG, " webrtc add remote stream: " + mediaStream.getId());
        submitTask(new Runnable() {
            @Override
            public void run() {
                String streamId = mediaStream.getId();
                AMRTCLogger.info(TAG, "add remote stream: " + streamId);
                AMRTCMediaStream stream = findStreamById(streamId);
                if (stream != null && stream.getMediaStream() == null) {
                    stream.setMediaStream(mediaStream);
                } else {
                    AMRTCMediaStreamOptions options = new AMRTCMediaStreamOptions.Builder().id(streamId).local(false).build();
                    stream = new AMRTCMediaStream(options, mediaStream, null);
                    mRemoteStreams.add(stream);
                }
                if (!isReceiveAudio) {
                    AMRTCLogger.info(TAG, "disable audio for " + streamId);
                    // streamAudio and streamVideo both toggle tracks and send modify messages, so
                    // each new remote stream gives two signaling messages when audio reception is
                    // off and one otherwise.
                    streamAudio(streamId, false);
                }
                if (mMediaStreamController != null && mMediaStreamController.shouldDisableVideo(streamId)) {
                    AMRTCLogger.info(TAG, "disable video for " + streamId);
                    streamVideo(streamId, false);
                } else {
                    streamVideo(streamId, true);
                }

                if (mAMRTCMediaConnectionEventCallback != null) {
                    mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed, stream);
                }
            }
        });


    }

    @Override
    public void onRemoveStream(final MediaStream mediaStream) {
        submitTask(new Runnable() {
            @Override
            public void run() {
                String streamId = mediaStream.getId();
                AMRTCLogger.info(TAG, "remove remote stream: " + streamId);
                AMRTCMediaStream stream = findStreamById(streamId);
                if (stream != null) {
                    mRemoteStreams.remove(stream);
                    stream.setMediaStream(null);
                    if (mAMRTCMediaConnectionEventCallback != null) {
                        mAMRTCMediaConnectionEventCallback.onStreamEvent(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed, stream);
                    }
                    stream.close();
                }
            }
        });

    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {

    }

    @Override
    public void onStateChange() {
        submitTask(new Runnable() {
            @Override
            public void run() {
                if (mDataChannel == null || mPeerConnection == null) {
                    return;
                }
                AMRTCLogger.info(TAG, "[dataChannel onStateChange]:" + mDataChannel.state());
                if (mDataChannel.state() == DataChannel.State.CLOSED
                        && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                    if (mAMRTCMediaConnectionEventCallback != null) {
                        mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnectedFailed);
                    }

                } else {
                    if (mDataChannel.state() == DataChannel.State.OPEN && mPeerConnection.signalingState() != PeerConnection.SignalingState.CLOSED) {
                        if (mAMRTCMediaConnectionEventCallback != null) {
                            mAMRTCMediaConnectionEventCallback.onRTCConnectionEvent(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventDataChannelConnected);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        String msgContent = "";
        if (buffer.data.hasArray()) {
            msgContent = new String(buffer.data.array(), Charset.forName("UTF-8"));
        } else {
            final byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            msgContent = new String(bytes, Charset.forName("UTF-8"));
        }
        if (!TextUtils.isEmpty(msgContent)) {
            AMRTCLogger.info(TAG, "handle data channel msg " + msgContent);
            try {
                JSONObject jsonObject = JSON.parseObject(msgContent);
                String type = jsonObject.getString("type");
                //sign receive need response
                if (TextUtils.equals(type, "signal")) {
                    JSONObject content = jsonObject.getJSONObject("content");
                    if (content != null) {
                        Boolean response = content.getBoolean("response");
                        // A missing or false response marks a request: a "sub_video" command first
                        // toggles the camera encodings, then the message is echoed back with
                        // response = true. A true response is never answered, so the two sides do
                        // not reply to each other endlessly.
                        if (response == null || !response) {
                            String cmdString = content.getString("cmd");
                            if ("sub_video".equalsIgnoreCase(cmdString)) {
                                // A missing "main" or "small" leaves that encoding unchanged.
                                Boolean main = content.getBoolean("main");
                                Boolean small = content.getBoolean("small");
                                changeLocalVideo(small, main);
                            }
                            //callback to server
                            content.put("response", true);
                            sendData(jsonObject.toJSONString());
                        }
                    }
                }
            } catch (Exception e) {
                AMRTCLogger.error(TAG, " handle data channel msg error", e);
            }
        }
        if (mAMRTCMediaConnectionEventCallback != null) {
            mAMRTCMediaConnectionEventCallback.onData(msgContent);
        }
    }

    /**
     * Encoding 0 follows small and encoding 1 follows main; with a single encoding, only small has
     * any effect. It does nothing without a camera sender.
     */
    private void changeLocalVideo(Boolean small, Boolean main) {
        if (mCameraRtpSender != null) {
            AMRTCLogger.info(TAG, "change local video " + small + "   isHDopen " + main);
            RtpParameters rtpParameters = mCameraRtpSender.getParameters();
            if (rtpParameters != null) {
                if (rtpParameters.encodings != null) {
                    if (small != null && rtpParameters.encodings.size() > 0) {
                        rtpParameters.encodings.get(0).active = small;
                    }
                    if (main != null && rtpParameters.encodings.size() > 1) {
                        rtpParameters.encodings.get(1).active = main;
                    }
                }
            }
            mCameraRtpSender.setParameters(rtpParameters);
        }
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

    }

    @Override
    public void onTrack(RtpTransceiver rtpTransceiver) {
    }


    public void onWebRtcMsg(final int msgId) {
        AMRTCLogger.debug(TAG, "onWebRtcMsg : " + msgId);
        // The callback is copied into a local first, so disconnect setting the field to null
        // between the check and the call does not matter.
        AMRTCMediaConnectionEventCallback callback = mAMRTCMediaConnectionEventCallback;
        if (callback != null) {
            callback.onWebRtcMsg(msgId);
        }
    }

    /**
     * Takes the SSRC out of a stats report id ssrc_<ssrc>_send / ssrc_<ssrc>_recv and looks for it
     * as plain text in the local SDP (sending) or the remote SDP (receiving). No stored SDP gives
     * false.
     */
    boolean isSSRCInSdp(String statId, boolean isLocal) {

        // Drops the five-character "ssrc_" prefix and the five-character "_send" or "_recv"
        // suffix, so "ssrc_12345_recv" gives "12345".
        String ssrc = statId.substring(5, statId.length() - 5);
        if (isLocal && mLocalSdp != null && !TextUtils.isEmpty(ssrc) && mLocalSdp.description.contains(ssrc)) {
            return true;
        } else if (!isLocal && mRemoteSdp != null && !TextUtils.isEmpty(ssrc) && mRemoteSdp.description.contains(ssrc)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empty when there is no local video; getStatusForMedia then skips the camera match because of
     * its isEmpty check.
     */
    private String getSendVideoTrackId() {
        String id = "";
        if (mLocalStream != null && mLocalStream.isLocal() && mLocalStream.getMediaStream() != null) {
            if (mLocalStream.getMediaStream().videoTracks.size() > 0) {
                VideoTrack videoTrack = mLocalStream.getMediaStream().videoTracks.get(0);
                id = videoTrack.id();
            }
        }
        return id;
    }

    /**
     * Like getSendVideoTrackId, but requires the screen flag instead of isLocal. When a screen
     * stream is also marked local, both return the same id and getStatusForMedia tags the report
     * as camera video, since that match is tried first.
     */
    String getSendScreenTrackId() {
        String id = "";
        if (mLocalStream != null && mLocalStream.isHasScreen() && (mLocalStream.getMediaStream() != null)) {
            if (mLocalStream.getMediaStream().videoTracks.size() > 0) {
                VideoTrack videoTrack = mLocalStream.getMediaStream().videoTracks.get(0);
                id = videoTrack.id();
            }
        }
        return id;
    }
}
