/*
 * Exchanges JSON signaling messages for a WebRTC media session over an AMRTCMediaTransport, and
 * turns incoming ones into calls on an AMRTCMediaSignalingConnectionCallback. Outgoing invite,
 * answer, info, modify, subscribe, unsubscribe and hangup requests are wrapped in a common
 * envelope by generateMessage. Requests other than keep-alives are held in mMsgCache until a
 * response with the same requestId arrives, and a one-second timer resends any entry that has
 * waited at least five seconds. Control starts with connect(). On the transport's first Registered
 * state the connection sends create (or reports itself connected) and starts the heartbeat; later
 * registrations send an attach info instead. disconnect() stops the timers and releases the
 * transport, the executor and the callback.
 */
package com.obravex.mediasdk.signal;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.connection.AMRTCMediaHangupCode;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.AMRTCMediaTransportMediaCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;
import com.obravex.mediasdk.util.AMRTCUtils;
import com.obravex.mediasdk.util.JSONUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.SessionDescription;

/**
 * Registers itself as the transport's media callback in the constructor, so transport state
 * changes and incoming messages arrive on onConnectState and onReceiveMediaMessage.
 */
public class AMRTCMediaSignalingConnection implements AMRTCMediaTransportMediaCallback {
    private static final String TAG = "AMRTCMediaSignalingConnection";
    /**
     * Delay in milliseconds between keep-alive info messages, counted from the end of one tick to
     * the start of the next.
     */
    private static final int HEART_BEAT_INTERVAL = 30 * 1000;
    /**
     * Period of the scan over mMsgCache that finds unanswered requests.
     */
    private static final int CHECK_REQUEST_INTERVAL = 1000;
    /**
     * Period at which a closed channel is reported to the callback again until the transport
     * reports Open.
     */
    private static final int CHECK_TRANSPORT_REQUEST_INTERVAL = 5000;
    /**
     * A cached request is resent once now minus its send time reaches this value. For example, a
     * request sent at t=1000 is picked up by the scan at t=6000, since 6000 - 1000 = 5000.
     */
    private static final int SIGNAL_REQUEST_TIMEOUT = 5000;

    private AMRTCMediaTransport mAMRTCMediaTransport;
    private AMRTCMediaSignalingConnectionCallback mAMRTCMediaSignalingConnectionCallback;

    /**
     * Maps each requestId to the sent request and its send time. It is a concurrent map because
     * timer threads add and resend entries while transport callbacks remove them when responses
     * arrive.
     */
    private ConcurrentHashMap<String, AMRTCMediaSignalingMsg> mMsgCache = new ConcurrentHashMap<>();

    /**
     * When true, the first registration sends a create request with mBizInfo as its body; when
     * false, the callback is told it is connected without one.
     */
    private boolean mIsSendCreateRequest;
    private JSONObject mBizInfo;
    private JSONObject mBizHeader;

    /**
     * Set on the first Registered state, so that later registrations take the attach path instead
     * of creating again.
     */
    private boolean mIsAlreadyCreate = false;
    /**
     * Session id stamped into every outgoing body and into from.sessionId; onMediaSid can replace
     * it.
     */
    private String mMediaSid;
    private String mTraceId;

    /**
     * Two threads shared by the heartbeat, request-check and transport-check timers.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    /**
     * Checked by heartBeat, so a tick that starts after stopHeartBeat sends nothing.
     */
    private boolean mShouldHeartBeat = false;
    private String mClientType;

    private ScheduledFuture mHeartBeatTimer;
    private ScheduledFuture mCheckRequestTimer;
    private ScheduledFuture mCheckTransportStateTimer;

    public AMRTCMediaSignalingConnection(AMRTCMediaTransport transport, AMRTCMediaSignalingConnectionCallback callback,
                                         boolean isSendCreateRequest, JSONObject bizInfo, JSONObject bizHeader, String clientType) {
        this.mAMRTCMediaTransport = transport;
        this.mAMRTCMediaSignalingConnectionCallback = callback;
        this.mIsSendCreateRequest = isSendCreateRequest;
        this.mBizInfo = bizInfo;
        this.mBizHeader = bizHeader;
        this.mClientType = clientType;

        // An empty or null client type falls back to this fixed default.
        if (TextUtils.isEmpty(mClientType)) {
            mClientType = "Android_mediaSDK";
        }

        // Registering before connect() is called makes sure the first state change reaches this
        // object.
        this.mAMRTCMediaTransport.setMediaTransportMediaCallback(this);

        // Passes a new UUID as the default in case bizInfo has no mediaSid. The traceId defaults
        // to an empty string.
        mMediaSid = JSONUtils.getString(bizInfo, "mediaSid", AMRTCUtils.generateUUID());
        mTraceId = JSONUtils.getString(bizInfo, "traceId", "");

        mScheduledExecutorService = Executors.newScheduledThreadPool(2);
    }

    public void connect() {
        AMRTCLogger.info(TAG, "begin connect");

        // The transport is connected only when it is still New, so a transport that is already
        // connecting or registered is left alone. Registration then shows up through
        // onConnectState.
        if (mAMRTCMediaTransport.getCurrentTransportState() == AMRTCMediaTransportState.kAMRTCMediaTransportStateNew) {
            mAMRTCMediaTransport.connect();
        }
    }

    public void disconnect() {
        // Timers are stopped first so that no heartbeat or resend runs against the transport after
        // it is released.
        stopHeartBeat();
        stopCheckRequestTimer();

        mMsgCache.clear();
        if (mAMRTCMediaTransport != null) {
            // A transport handed in by the app stays connected, no longer tied to this connection.
            if (!mAMRTCMediaTransport.isCreateByApp()) {
                mAMRTCMediaTransport.disconnect();
            } else {
                mAMRTCMediaTransport.setMediaTransportMediaCallback(null);
            }
            mAMRTCMediaTransport = null;
        }

        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            // The executor is shut down but not forced, so running ticks can finish. Its periodic
            // tasks, including the transport check timer, do not run again after shutdown under
            // the default policy.
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }

        // Clearing the callback makes any later transport event or timer tick a no-op at each null
        // check.
        mAMRTCMediaSignalingConnectionCallback = null;
    }

    /**
     * Sends the SDP with its own canonical type. An empty description is only logged and is still
     * sent.
     */
    public void sendInviteMessageWithSDP(SessionDescription sdp) {
        if (TextUtils.isEmpty(sdp.description)) {
            AMRTCLogger.warn(TAG, "send invite message with empty sdp");
        }

        JSONObject body = new JSONObject();
        JSONObject jsep = new JSONObject();
        jsep.put("type", sdp.type.canonicalForm());
        jsep.put("sdp", sdp.description);

        body.put("jsep", jsep);
        sendRequestWithType(AMRTCRequestType.REQUEST_INVITE, body);
    }

    public void sendAnswerMessageWithSDP(SessionDescription sdp) {
        if (TextUtils.isEmpty(sdp.description)) {
            AMRTCLogger.warn(TAG, " send answer message with null sdp");
        }

        JSONObject body = new JSONObject();
        JSONObject jsep = new JSONObject();
        // The jsep type is written as "answer" whatever sdp.type holds.
        jsep.put("type", "answer");
        jsep.put("sdp", sdp.description);

        body.put("jsep", jsep);
        sendRequestWithType(AMRTCRequestType.REQUEST_ANSWER, body);
    }

    /**
     * Adds "type" to the caller's body object in place before sending it as an info request. The
     * heartbeat and attach paths pass fresh objects.
     */
    public void sendInfoMessageWithSDP(String msgType, JSONObject body) {
        body.put("type", msgType);
        sendRequestWithType(AMRTCRequestType.REQUEST_INFO, body);
    }

    /**
     * Either argument may be null. The jsep is added only when the SDP has a description, and a
     * null body becomes an empty one.
     */
    public void sendModifyMessageWithSDP(SessionDescription sdp, JSONObject body) {
        if (body == null) {
            body = new JSONObject();
        }

        if (sdp != null && !TextUtils.isEmpty(sdp.description)) {
            JSONObject jsep = new JSONObject();
            jsep.put("type", sdp.type.canonicalForm());
            jsep.put("sdp", sdp.description);
            body.put("jsep", jsep);
        }

        sendRequestWithType(AMRTCRequestType.REQUEST_MODIFY, body);
    }

    /**
     * Leaves out the jsep when the description is empty. The streams array is included only when
     * at least one id is given.
     */
    public void sendSubscribeMessageWithSDP(SessionDescription sdp, List<String> streamIds) {
        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(sdp.description)) {
            JSONObject jsep = new JSONObject();
            jsep.put("type", sdp.type.canonicalForm());
            jsep.put("sdp", sdp.description);

            body.put("jsep", jsep);
        }

        if (streamIds != null && streamIds.size() > 0) {
            JSONArray streams = new JSONArray();
            streams.addAll(streamIds);
            body.put("streams", streams);
        }

        sendRequestWithType(AMRTCRequestType.REQUEST_SUBSCRIBE, body);
    }

    /**
     * Builds the body the same way as the subscribe request, differing only in message type.
     */
    public void sendUnSubscribeMessageWithSDP(SessionDescription sdp, List<String> streamIds) {
        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(sdp.description)) {
            JSONObject jsep = new JSONObject();
            jsep.put("type", sdp.type.canonicalForm());
            jsep.put("sdp", sdp.description);

            body.put("jsep", jsep);
        }

        if (streamIds != null && streamIds.size() > 0) {
            JSONArray streams = new JSONArray();
            streams.addAll(streamIds);
            body.put("streams", streams);
        }

        sendRequestWithType(AMRTCRequestType.REQUEST_UNSUBSCRIBE, body);
    }

    /**
     * Sends a fixed cause code of 16 together with the text NORMAL_CLEARING.
     */
    public void sendHangup() {
        JSONObject body = new JSONObject();
        body.put("causeCode", 16);
        body.put("cause", "NORMAL_CLEARING");
        sendRequestWithType(AMRTCRequestType.REQUEST_HANGUP, body);
    }

    @Override
    public void onConnectState(AMRTCMediaTransportState state) {
        AMRTCLogger.info(TAG, "onConnectState " + state);
        // On the first registration it creates the session and starts the heartbeat. Later
        // registrations only send a MEDIA_ATTACH info, and the heartbeat started the first time
        // keeps running. Both paths report registration success to the callback.
        if (state == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            if (!mIsAlreadyCreate) {
                initCreateRequest();
                startHeartBeat();
            } else {
                sendInfoMessageWithSDP(AMRTCSignalingMediaInfoType.MEDIA_ATTACH, new JSONObject());
            }

            if (mAMRTCMediaSignalingConnectionCallback != null) {
                JSONObject info = new JSONObject();
                info.put("desc", "SaturnWsRegisteredSuccess");
                mAMRTCMediaSignalingConnectionCallback.onGetSignalStateToSls(info);
            }
        } else if (state == AMRTCMediaTransportState.kAMRTCMediaTransportStateClose) {
            // A closed channel starts repeated "not open" reports. They stop on the next Open
            // state.
            startTransportCheckTimer();
        } else if (state == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegisteredFailed) {
        } else if (state == AMRTCMediaTransportState.kAMRTCMediaTransportStateOpen) {
            stopTransportCheckTimer();
            if (mAMRTCMediaSignalingConnectionCallback != null) {
                mAMRTCMediaSignalingConnectionCallback.onGetSignalChannelOpenState(true);
            }
        }
    }

    @Override
    public void onReceiveMediaMessage(JSONObject mediaMessage) {
        // getBooleanValue yields false for a missing flag, so a message without "response" is
        // handled as a request from the peer.
        boolean isResponse = mediaMessage.getBooleanValue("response");
        if (isResponse) {
            String requestId = mediaMessage.getString("requestId");
            // The cached request is removed before the response is handled, so even an error
            // response stops further resends of that request.
            removeSendMessageFromCacheWithId(requestId);
            handleResponseMessage(mediaMessage);
        } else {
            handleRequestMessage(mediaMessage);
        }
    }

    @Override
    public void onMediaSid(String sid) {
        // Affects only messages built from now on. Requests already in mMsgCache are resent with
        // the sid they were built with.
        mMediaSid = sid;
    }

    @Override
    public void onRegisterFailed(JSONObject msg) {
        String cause = msg.getString("responseMsg");
        // The server's responseMsg is used as the cause when present; otherwise the cause is the
        // literal "onRegisterFailed".
        cause = TextUtils.isEmpty(cause) ? "onRegisterFailed" : cause;

        JSONObject errorBody = new JSONObject();
        // Local cause codes for register and reconnect failure lie outside the server's
        // response-code range.
        errorBody.put("causeCode", AMRTCMediaHangupCode.AMRTCMediaHangupCodeSignalRegisterFailed);
        errorBody.put("cause", cause);
        if (mAMRTCMediaSignalingConnectionCallback != null) {
            mAMRTCMediaSignalingConnectionCallback.signalingConnectedFailed(errorBody);
        }
    }

    /**
     * Reports a reconnect failure with a local cause code, in the same error body shape as
     * onRegisterFailed.
     */
    @Override
    public void onReconnectedFailed() {
        JSONObject errorBody = new JSONObject();
        errorBody.put("causeCode", AMRTCMediaHangupCode.AMRTCMediaHangupCodeSignalReconnectFailed);
        errorBody.put("cause", "onReconnectedFailed");
        if (mAMRTCMediaSignalingConnectionCallback != null) {
            mAMRTCMediaSignalingConnectionCallback.signalingConnectedFailed(errorBody);
        }
    }

    private void initCreateRequest() {
        // The flag and the check timer are set before the create request is sent, so that request
        // is already covered by the resend scan.
        mIsAlreadyCreate = true;
        startCheckRequestTimer();
        AMRTCLogger.info(TAG, "init create request");
        if (mIsSendCreateRequest) {
            sendRequestWithType(AMRTCRequestType.REQUEST_CREATE, mBizInfo);
        } else {
            if (mAMRTCMediaSignalingConnectionCallback != null) {
                mAMRTCMediaSignalingConnectionCallback.connectSignaling(true);
            }
        }
    }

    /**
     * Each call gets a new requestId. When the transport is missing or not Registered, the request
     * is dropped without being cached, so it is never resent.
     */
    private void sendRequestWithType(String messageType, JSONObject body) {
        AMRTCMediaTransport transport = mAMRTCMediaTransport;
        if (transport != null && transport.getCurrentTransportState() ==
                AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            String requestId = AMRTCUtils.generateUUID();
            JSONObject msg = generateMessage(requestId, messageType, body, false);
            sendMsgInternal(requestId, msg, true);
        }
    }

    /**
     * Reuses the incoming requestId so the peer can match this response to its request. Responses
     * are not cached.
     */
    private void sendResponseWithType(String messageType, String requestId, JSONObject body) {
        JSONObject msg = generateMessage(requestId, messageType, body, true);
        sendMsgInternal(requestId, msg, false);
    }

    /**
     * Builds the shared envelope around the body. The body object itself is changed in place to
     * carry the current sid, so a response echoes the request's body with this side's sid written
     * into it.
     */
    private JSONObject generateMessage(String requestId, String messageType, JSONObject body, boolean isResponse) {
        JSONObject request = new JSONObject();
        // The current sid is written into the body; a request that came without one is answered
        // with a new body.
        if (body == null) {
            body = new JSONObject();
        }
        body.put("sid", mMediaSid);
        request.put("body", body);

        request.put("version", "1");
        request.put("traceId", mTraceId);
        request.put("requestId", requestId);
        request.put("messageId", AMRTCUtils.generateUUID());
        request.put("topic", "media");
        request.put("messageType", messageType);
        request.put("bornTime", System.currentTimeMillis());
        request.put("encryptedBody", 0);

        JSONObject from = new JSONObject();
        from.put("sessionId", mMediaSid);
        from.put("clientType", mClientType);
        from.put("version", "1");
        request.put("from", from);

        JSONObject to = new JSONObject();
        to.put("sessionId", "system");
        request.put("to", to);

        // Every response reports code 200 with an empty message; this class never answers a peer
        // request with an error code.
        if (isResponse) {
            request.put("response", true);
            request.put("responseCode", AMRTCMediaSignalResponseCode.SignalMediaResponseCodeOK);
            request.put("responseMsg", "");
        }

        if (mBizHeader != null) {
            request.put("bizHeader", mBizHeader);
        }

        return request;
    }

    private void sendMsgInternal(String requestId, JSONObject msg, boolean isRequest) {
        AMRTCLogger.info(TAG, "sendMsgInternal ");
        String msgText = msg.toJSONString();
        // Read once: disconnect() may clear the field from another thread meanwhile.
        AMRTCMediaTransport transport = mAMRTCMediaTransport;
        if (transport != null && transport.getCurrentTransportState() ==
                AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            transport.sendMsg(msgText, "");
            AMRTCLogger.info(TAG, "send request with type " + msgText);

            if (isRequest && !isKeepAlive(msg)) {
                // put replaces an existing entry with the same requestId, so a resend resets that
                // request's send time.
                mMsgCache.put(requestId, new AMRTCMediaSignalingMsg(msg, System.currentTimeMillis(), requestId));
            }
        }
    }

    /**
     * Keep-alives are never cached, so a lost heartbeat is not resent. A message without a body
     * also counts as a keep-alive, but messages built by generateMessage always have one.
     */
    private boolean isKeepAlive(JSONObject msg) {
        JSONObject body = msg.getJSONObject("body");
        if (body != null) {
            String type = body.getString("type");
            return AMRTCSignalingMediaInfoType.MEDIA_KEEP_ALIVE.equals(type);
        }

        return true;
    }

    private void removeSendMessageFromCacheWithId(@Nullable String requestId) {
        // Null or empty ids are ignored, which covers responses that come without a requestId.
        if (TextUtils.isEmpty(requestId)) {
            return;
        }

        AMRTCLogger.info(TAG, "remove send message with cache id " + requestId);

        if (mMsgCache.containsKey(requestId)) {
            AMRTCLogger.info(TAG, "do real remove cache  id " + requestId);
            mMsgCache.remove(requestId);
        }
    }

    private void startHeartBeat() {
        // Cancelling any earlier timer first keeps repeated registrations from running two
        // heartbeat timers. The first tick runs at once.
        stopHeartBeat();
        mShouldHeartBeat = true;
        mHeartBeatTimer = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                heartBeat();
            }
        }, 0, HEART_BEAT_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopHeartBeat() {
        mShouldHeartBeat = false;
        if (mHeartBeatTimer != null) {
            // cancel(true) may interrupt a tick that is in the middle of sending.
            mHeartBeatTimer.cancel(true);
            mHeartBeatTimer = null;
        }
    }

    private void heartBeat() {
        if (!mShouldHeartBeat) {
            return;
        }

        sendInfoMessageWithSDP(AMRTCSignalingMediaInfoType.MEDIA_KEEP_ALIVE, new JSONObject());
    }

    private void handleResponseMessage(JSONObject msg) {
        AMRTCLogger.info(TAG, "handle response message " + msg);
        // Any code other than 200 passes the whole message to getSignalResponseError and skips the
        // per-type handling below.
        int code = msg.getIntValue("responseCode");
        if (code != AMRTCMediaSignalResponseCode.SignalMediaResponseCodeOK) {
            AMRTCLogger.warn(TAG, "handle error  response message " + code);

            if (mAMRTCMediaSignalingConnectionCallback != null) {
                mAMRTCMediaSignalingConnectionCallback.getSignalResponseError(msg);
            }
            return;
        }

        String remoteSdp = "";
        String remoteSdpType = "";
        String messageType = msg.getString("messageType");
        JSONObject body = JSONUtils.getJSONObject(msg, "body");
        if (body != null) {
            JSONObject jsep = body.getJSONObject("jsep");
            if (jsep != null) {
                remoteSdp = jsep.getString("sdp");
                remoteSdpType = jsep.getString("type");
            }
        }

        if (TextUtils.isEmpty(messageType)) {
            AMRTCLogger.error(TAG, "message Type is empty");
        } else {
            switch (messageType) {
                case AMRTCRequestType.REQUEST_CREATE:
                    AMRTCLogger.info(TAG, "answer request create");
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.connectSignaling(true);
                    }
                    break;
                case AMRTCRequestType.REQUEST_INVITE:
                    if (!TextUtils.isEmpty(remoteSdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                        // body is non-null here because a non-empty remoteSdp could only come from
                        // it. When its "answer" flag is set, the SDP is delivered as a ready
                        // ANSWER description; otherwise the raw SDP and type go to getRemoteSdp.
                        boolean isAnswer = body.getBooleanValue("answer");
                        if (isAnswer) {
                            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, remoteSdp);
                            mAMRTCMediaSignalingConnectionCallback.answerSignaling(sdp);
                        } else {
                            mAMRTCMediaSignalingConnectionCallback.getRemoteSdp(remoteSdp, remoteSdpType, msg);
                        }
                    }
                    break;
                case AMRTCRequestType.REQUEST_ANSWER:
                    if (!TextUtils.isEmpty(remoteSdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                        // Builds the description type from the jsep type through
                        // fromCanonicalForm.
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(remoteSdpType), remoteSdp);
                        mAMRTCMediaSignalingConnectionCallback.answerSignaling(sdp);
                    }
                    break;
                case AMRTCRequestType.REQUEST_SUBSCRIBE:
                case AMRTCRequestType.REQUEST_UNSUBSCRIBE:
                case AMRTCRequestType.REQUEST_MODIFY:
                    if (!TextUtils.isEmpty(remoteSdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.getRemoteSdp(remoteSdp, remoteSdpType, msg);
                    }
                    break;
                case AMRTCRequestType.REQUEST_HANGUP:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        // A hangup response passes false here, while a hangup request from the
                        // peer passes true.
                        mAMRTCMediaSignalingConnectionCallback.hangupSignaling(body, false);
                    }
                    break;
                default:
                    AMRTCLogger.warn(TAG, " ignore this msg handle ");
                    break;
            }
        }
    }

    /**
     * Every request is answered with an OK response under its own requestId after dispatch. This
     * includes unknown types, ignored types and a request with no messageType.
     */
    private void handleRequestMessage(JSONObject msg) {
        AMRTCLogger.info(TAG, "handle request");
        String requestId = msg.getString("requestId");
        String messageType = msg.getString("messageType");

        String remoteSdp = "";
        String remoteSdpType = "";
        JSONObject body = msg.getJSONObject("body");
        if (body != null) {
            JSONObject jsep = body.getJSONObject("jsep");
            if (jsep != null) {
                remoteSdp = jsep.getString("sdp");
                remoteSdpType = jsep.getString("type");
            }
        }

        if (!TextUtils.isEmpty(messageType)) {
            switch (messageType) {
                case AMRTCRequestType.REQUEST_CREATE:
                    break;
                case AMRTCRequestType.REQUEST_INVITE:
                    if (!TextUtils.isEmpty(remoteSdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                        // An incoming invite's SDP goes to getRemoteSdp with its type as sent, not
                        // as an answer.
                        mAMRTCMediaSignalingConnectionCallback.getRemoteSdp(remoteSdp, remoteSdpType, msg);
                    }
                    break;
                case AMRTCRequestType.REQUEST_ANSWER:
                    if (!TextUtils.isEmpty(remoteSdp) && mAMRTCMediaSignalingConnectionCallback != null) {
                        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(remoteSdpType), remoteSdp);
                        mAMRTCMediaSignalingConnectionCallback.answerSignaling(sdp);
                    }
                    break;
                case AMRTCRequestType.REQUEST_HANGUP:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.hangupSignaling(body, true);
                    }
                    break;
                case AMRTCRequestType.REQUEST_INFO:
                    handleRequestInfoMessage(msg);
                    break;
                default:
                    break;
            }
        }
        sendResponseWithType(messageType, requestId, body);
    }

    /**
     * Dispatches info requests on the body's type. ICEREADY, CANDIDATE, NETWORK_STATUS, DTMF and
     * unknown types get no callback, but the caller still responds to them.
     */
    private void handleRequestInfoMessage(JSONObject msg) {
        AMRTCLogger.info(TAG, "handle request info message ");
        String type = "";
        JSONObject body = msg.getJSONObject("body");
        if (body != null) {
            type = body.getString("type");
        }

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case AMRTCSignalingMediaInfoType.MEDIA_RING:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.ringSignaling(body);
                    }
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_NEW_STREAM:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.getStreamChange(body, true);
                    }
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_ICEREADY:
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_REMOVE_STREAM:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.getStreamChange(body, false);
                    }
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_CANDIDATE:
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_NETWORK_STATUS:
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_DTMF:
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_NETWEAK:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.onNetWeak(body);
                    }
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_NETGRADE:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.onNetGrade(body);
                    }
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_CLOSE_VIDEO:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.onCloseVideo(body);
                    }
                    break;
                case AMRTCSignalingMediaInfoType.MEDIA_OPEN_VIDEO:
                    if (mAMRTCMediaSignalingConnectionCallback != null) {
                        mAMRTCMediaSignalingConnectionCallback.onOpenVideo(body);
                    }
                    break;
            }
        }
    }

    private void startCheckRequestTimer() {
        stopCheckRequestTimer();
        // Starts scanning at once and then repeats one second after each scan ends.
        mCheckRequestTimer = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                checkRequest();
            }
        }, 0, CHECK_REQUEST_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopCheckRequestTimer() {
        // The field is cleared only when the timer is not already cancelled, so it can keep
        // pointing to a timer that was cancelled elsewhere.
        if (mCheckRequestTimer != null && !mCheckRequestTimer.isCancelled()) {
            mCheckRequestTimer.cancel(true);
            mCheckRequestTimer = null;
        }
    }

    private void checkRequest() {
        long nowTime = System.currentTimeMillis();
        List<AMRTCMediaSignalingMsg> needResendMsg = new ArrayList<>();
        Set<String> requestIdSet = ((AbstractMap<String, AMRTCMediaSignalingMsg>) mMsgCache).keySet();
        for (String requestId : requestIdSet) {
            AMRTCMediaSignalingMsg signalingMsg = mMsgCache.get(requestId);
            // An entry can vanish between iterating the keys and calling get, when a response
            // removes it in the meantime.
            if (signalingMsg == null) {
                AMRTCLogger.warn(TAG, " check request and found empty signal msg");
            } else {
                long timeval = nowTime - signalingMsg.sendTime;
                if (timeval >= SIGNAL_REQUEST_TIMEOUT) {
                    needResendMsg.add(signalingMsg);
                }
            }
        }

        // Due entries are collected first and resent afterwards. Each is removed and then sent
        // again under the same requestId. Because the stored message is reused, its messageId and
        // bornTime stay the same, and sendMsgInternal caches it again with a new send time.
        for (AMRTCMediaSignalingMsg signalingMsg : needResendMsg) {
            removeSendMessageFromCacheWithId(signalingMsg.requestId);

            sendMsgInternal(signalingMsg.requestId, signalingMsg.msg, true);
        }
    }

    private void startTransportCheckTimer() {
        stopTransportCheckTimer();

        // Reports the closed state at once and then every five seconds after that.
        transportStateCheck();

        mCheckTransportStateTimer = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                transportStateCheck();
            }
        }, CHECK_TRANSPORT_REQUEST_INTERVAL, CHECK_TRANSPORT_REQUEST_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private void stopTransportCheckTimer() {
        if (mCheckTransportStateTimer != null) {
            mCheckTransportStateTimer.cancel(true);
            mCheckTransportStateTimer = null;
        }
    }

    /**
     * Each tick only tells the callback that the channel is not open; it does not try to
     * reconnect.
     */
    private void transportStateCheck() {
        if (mAMRTCMediaSignalingConnectionCallback != null) {
            mAMRTCMediaSignalingConnectionCallback.onGetSignalChannelOpenState(false);
        }
    }

}
