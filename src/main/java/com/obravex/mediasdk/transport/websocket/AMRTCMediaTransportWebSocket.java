/*
 * Keeps one OkHttp WebSocket to a signaling server open, registers on it and routes incoming JSON
 * text to an app or media callback by its topic. The listener methods drive a state machine:
 * onOpen sends registration, ws_meeting replies confirm it or trigger resends up to a limit, and
 * closes or failures open a new socket unless disconnect() has set the closed flag. A
 * single-thread scheduler runs the delayed reconnects and a 20-second timer that reports a failed
 * reconnect. Every state change except the one in disconnect() reaches both callbacks through
 * setState.
 */
package com.obravex.mediasdk.transport.websocket;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.log.AMRTCLogger;
import com.obravex.mediasdk.signal.AMRTCMediaSignalResponseCode;
import com.obravex.mediasdk.transport.AMRTCMediaTransport;
import com.obravex.mediasdk.transport.AMRTCMediaTransportAppCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportMediaCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;
import com.obravex.mediasdk.util.AMRTCUtils;
import com.obravex.mediasdk.util.JSONUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Acts as its own WebSocketListener, so every socket it opens reports back to the methods below.
 */
public class AMRTCMediaTransportWebSocket extends WebSocketListener implements AMRTCMediaTransport {

    private static final String TAG = "AMRTCMediaTransportWebSocket";

    // websocket address
    private String mUrl;

    //webSocket client
    private final OkHttpClient mClient;

    //webSocket
    private WebSocket mWebSocket;

    //is close by client
    private volatile boolean mIsClosed = false;

    //Executor
    private final ScheduledExecutorService mExecutor;

    //biz info
    private JSONObject mParam;

    //biz type
    private String mBizType;

    //register info
    private JSONObject mRegInfo;

    //When abnormal disconnection, it needs to be retried for registration
    private boolean mShouldRegisterBack;

    //whether create by app
    private boolean mCreateByApp;

    //sid
    private String mSid;

    /**
     * Disconnects since the last onOpen; zero marks the first drop of a series, the only one that
     * arms the 20-second failure report.
     */
    private int mReconnectCount = 0;

    //maximum retries
    private static final int MAX_REGISTER_COUNT = 15;

    /**
     * Failed or sid-less registration replies since the last success; reconnecting does not reset
     * it, only a successful registration does.
     */
    private int mReRegisterCount = 0;

    /**
     * Cleared by disconnect() when a socket exists; every notification checks these for null
     * first.
     */
    private AMRTCMediaTransportAppCallback mAppCallback;
    private AMRTCMediaTransportMediaCallback mMediaCallback;

    /**
     * Starts at New; disconnect() writes it directly, while every other change goes through
     * setState.
     */
    private AMRTCMediaTransportState mTransportState = AMRTCMediaTransportState.kAMRTCMediaTransportStateNew;

    /**
     * Handle of the pending 20-second failure report, cancelled when a socket opens again.
     */
    private volatile Future<?> mReconnectFuture;

    /**
     * Reads the server URL, the shouldRegisterBack flag and the registration body from paramsJson,
     * which is dereferenced at once and so must not be null.
     */
    public AMRTCMediaTransportWebSocket(JSONObject paramsJson,
                                        String bizType,
                                        OkHttpClient okHttpClient
    ) {
        mParam = paramsJson;
        mBizType = bizType;
        mUrl = paramsJson.getString("signalingServer");
        mShouldRegisterBack = paramsJson.getBooleanValue("shouldRegisterBack");
        mRegInfo = paramsJson.getJSONObject("regInfo");

        // Builds a private client that pings every 5 seconds and does not retry failed connections
        // itself, since reconnection is handled here; only the DNS resolver is taken from the
        // caller's client.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .pingInterval(5, TimeUnit.SECONDS);
        if (okHttpClient != null) {
            builder.dns(okHttpClient.dns());
        }
        mClient = builder.build();
        // One thread runs both the delayed reconnects and the failure report, so those tasks never
        // overlap.
        mExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Synchronized with disconnect(), so a reconnect on the executor thread either opens its socket
     * before disconnect() closes it or sees the closed flag.
     */
    @Override
    public synchronized void connect() {
        AMRTCLogger.debug(TAG, "connecting websocket" + mParam);
        // Once disconnect() has run, every later reconnect attempt stops here.
        if (mIsClosed) return;
        Request request = new Request.Builder()
                .url(mUrl)
                .build();
        // The socket opens asynchronously; the outcome arrives through this listener in onOpen,
        // onFailure or onClosed.
        mWebSocket = mClient.newWebSocket(request, this);
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateOpen);
        // A successful open ends the reconnect series: the counter returns to zero and the pending
        // failure report is cancelled.
        mReconnectCount = 0;
        stopReconnectTimer();
        AMRTCLogger.info(TAG, "webSocket open");
        // Registration starts on every open, including a reopen after a drop, because the Close
        // and Open states let sendRegisterInfo proceed.
        if (mRegInfo != null) {
            sendRegisterInfo();
        } else {
            AMRTCLogger.error(TAG, "register info  is null");
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        AMRTCLogger.info(TAG, "on message " + text);
        // Every text frame is parsed as a JSON object; its topic selects the receiver, and topics
        // other than media and ws_meeting are dropped.
        JSONObject msg = JSON.parseObject(text);
        String topic = msg.getString("topic");
        // Frames with no topic go to the app callback whole.
        if (TextUtils.isEmpty(topic)) {
            AMRTCLogger.warn(TAG, "on message and topic is empty");
            if (mAppCallback != null) {
                mAppCallback.OnReceiveAppMessage(msg);
            }
        } else {
            if ("media".equals(topic)) {
                if (mMediaCallback != null) {
                    mMediaCallback.onReceiveMediaMessage(msg);
                }
            } else if ("ws_meeting".equals(topic)) {
                if(msg.getIntValue("responseCode") == AMRTCMediaSignalResponseCode.SignalMediaResponseCodeOK){
                    AMRTCLogger.info(TAG, " rtc ws register success");
                    JSONObject body = JSONUtils.getJSONObject(msg, "body");
                    String sid = body.getString("sid");
                    // A new sid is stored so later register messages carry it and getSessionId
                    // returns it.
                    if (!TextUtils.isEmpty(sid)) {
                        mSid = sid;
                        if (mMediaCallback != null) {
                            mMediaCallback.onMediaSid(sid);
                        }
                        setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
                        mReRegisterCount = 0;
                    } else {  //Register sid empty
                        // An OK reply without a sid still counts as registered when an earlier
                        // registration supplied one.
                        if (!TextUtils.isEmpty(mSid)) {
                            setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
                            mReRegisterCount = 0;
                        } else {
                            // Example: with no sid ever received, replies 1 to 14 each trigger a
                            // resend, and the 15th sets RegisteredFailed and reports the reply's
                            // responseCode.
                            mReRegisterCount++;
                            if (mReRegisterCount >= MAX_REGISTER_COUNT) {
                                setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegisteredFailed);
                                JSONObject param = new JSONObject();
                                param.put("responseCode",msg.getIntValue("responseCode"));
                                param.put("responseMsg","register failed , sid is empty");
                                if (mMediaCallback != null) {
                                    mMediaCallback.onRegisterFailed(param);
                                }
                            } else {
                                sendRegisterInfo();
                            }
                        }
                    }
                }else {
                    // A non-OK reply is retried the same way; responseCode is copied only when
                    // present, and responseMsg is put even if null.
                    JSONObject param = new JSONObject();
                    if(msg.getInteger("responseCode") != null){
                        param.put("responseCode",msg.getIntValue("responseCode"));
                    }
                    String responseMsg = msg.getString("responseMsg");
                    param.put("responseMsg", responseMsg);
                    AMRTCLogger.warn(TAG,"register failed and " + param);
                    mReRegisterCount++;
                    if (mReRegisterCount >= MAX_REGISTER_COUNT) {
                        setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegisteredFailed);
                        if(mMediaCallback != null ){
                            mMediaCallback.onRegisterFailed(param);
                        }
                    }else {
                        sendRegisterInfo();
                    }
                }

            }
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        AMRTCLogger.error(TAG, "webSocket onClosed" + code);
        // Codes 1 to 3999 lead to a reconnect; 4000 and above, including the 4999 sent by
        // disconnect(), do not.
        if (code > 0 && code < 4000) {
            handleWebSocketDisconnect();
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        AMRTCLogger.error(TAG, "webSocket onFailure", t);
        // Every failure takes the same reconnect path, so a failed connect attempt is itself
        // retried.
        handleWebSocketDisconnect();
    }

    private void handleWebSocketDisconnect() {
        // disconnect() sets this flag before closing, so the close it starts never reconnects.
        if (mIsClosed) {
            AMRTCLogger.info(TAG, "closed by client ");
            return;
        }

        setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateClose);

        AMRTCLogger.info(TAG, "set close state and reconnect ");

        // Only the first drop of a series arms the failure report; later drops before any onOpen
        // leave the running timer alone.
        if (mReconnectCount == 0 && mShouldRegisterBack) {
            startReconnectTimer();
        }

        // The old socket is cancelled and pooled connections evicted so the next attempt opens a
        // fresh connection.
        mWebSocket.cancel();
        mClient.connectionPool().evictAll();
        mReconnectCount++;

        // With shouldRegisterBack the retry waits one second on the executor; otherwise connect()
        // runs at once on the listener's thread.
        if (mShouldRegisterBack) {
            AMRTCLogger.info(TAG, " trying to reconnect for shouldRegisterBack");
            mExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, 1, TimeUnit.SECONDS);
        } else {
            connect();
        }
    }

    /**
     * Replaces any pending report with a new one due 20 seconds from now.
     */
    private void startReconnectTimer(){
        stopReconnectTimer();
        mReconnectFuture = mExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                checkReconnect();
            }
        }, 20, TimeUnit.SECONDS);
    }

    /**
     * Only reports the failure to both callbacks; reconnect attempts go on until a socket opens or
     * disconnect() is called.
     */
    private void checkReconnect() {
        if (mMediaCallback != null) {
            mMediaCallback.onReconnectedFailed();
        }

        if (mAppCallback != null) {
            mAppCallback.onReconnectedFailed();
        }
    }

    private void stopReconnectTimer() { //Cancel the pending reconnect check
        if (mReconnectFuture != null && !mReconnectFuture.isCancelled()) {
            // cancel(true) also interrupts the report if it is already running.
            mReconnectFuture.cancel(true);
            mReconnectFuture = null;
        }
    }

    private void sendRegisterInfo() {
        // Nothing is sent once registered.
        if (this.mTransportState == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered) {
            return;
        }
        JSONObject regMsg;
        // With shouldRegisterBack the body is wrapped in a ws_meeting register envelope and
        // confirmed by the server's reply; otherwise regInfo is sent as is and the state becomes
        // Registered at once, without waiting for a reply.
        if (mShouldRegisterBack) {
            regMsg = generateRegisterMessage();
        } else {
            regMsg = mRegInfo;
        }
        AMRTCLogger.info(TAG, "send register info " + regMsg);
        mWebSocket.send(regMsg.toJSONString());
        if (!mShouldRegisterBack) {
            AMRTCLogger.info(TAG, " websocket did register");
            setState(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);
            mReRegisterCount = 0;
        }
    }

    /**
     * Builds the envelope: fresh message and request ids, topic ws_meeting, type register, sent
     * from the regInfo memberUuid to system, with regInfo as the body.
     */
    private JSONObject generateRegisterMessage() {
        JSONObject msg = new JSONObject();
        msg.put("messageId", AMRTCUtils.generateUUID());
        msg.put("requestId", AMRTCUtils.generateUUID());
        msg.put("topic", "ws_meeting");
        msg.put("messageType", "register");
        msg.put("bornTime", System.currentTimeMillis());
        msg.put("arriveTime", System.currentTimeMillis());
        JSONObject from = new JSONObject();
        from.put("sessionId",mRegInfo.get("memberUuid"));
        JSONObject to = new JSONObject();
        to.put("sessionId","system");
        msg.put("from",from);
        msg.put("to",to);

        // The last known sid is written into regInfo itself, so every later register message also
        // carries it.
        if (mRegInfo != null && !TextUtils.isEmpty(mSid)) {
            mRegInfo.put("sid", mSid);
        }
        msg.put("body", mRegInfo);
        return msg;
    }

    @Override
    public synchronized void disconnect() {
        mIsClosed = true;
        if (mWebSocket != null) {
            // Code 4999 lies outside the 1 to 3999 range on which onClosed reconnects.
            mWebSocket.close(4999 ,"close by client");
            mWebSocket = null;
            // Closed without telling anyone, so sendMsg refuses to send on the cleared socket.
            mTransportState = AMRTCMediaTransportState.kAMRTCMediaTransportStateClose;
            mMediaCallback = null;
            mAppCallback = null;
        }
        // A closed transport never reconnects; a delayed connect still queued only finds it closed.
        mExecutor.shutdown();
    }

    @Override
    public String getSessionId() {
        // Null until a register reply carrying a non-empty sid arrives.
        return  mSid;
    }

    /**
     * Synchronized with disconnect(), so a send from a timer thread sees the state it leaves.
     */
    @Override
    public synchronized void sendMsg(String msg, String target) {
        // Sends only when registered; in shouldRegisterBack mode that means after the server
        // confirmed a sid.
        if(mTransportState != AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered){
            AMRTCLogger.warn(TAG," send msg failed , transport not register ");
            return;
        }
        AMRTCLogger.info(TAG,"send msg content " + msg);
        // OkHttp returns false when it cannot enqueue the frame, for example when the socket is
        // closing or closed.
        boolean isSuccess = mWebSocket.send(msg);
        AMRTCLogger.info(TAG,"send msg is success " + isSuccess);
    }

    @Override
    public AMRTCMediaTransportState getCurrentTransportState() {
        return mTransportState;
    }

    @Override
    public void setMediaTransportAppCallback(AMRTCMediaTransportAppCallback callback) {
        mAppCallback = callback;
    }

    @Override
    public void setMediaTransportMediaCallback(AMRTCMediaTransportMediaCallback callback) {
        mMediaCallback = callback;
    }

    @Override
    public boolean isCreateByApp() {
        return mCreateByApp;
    }

    @Override
    public void setCreateByApp(boolean createByApp) {
        this.mCreateByApp = createByApp;
    }

    private void setState(AMRTCMediaTransportState state) {
        // Equal states are ignored, so callbacks hear only real changes; the app callback is told
        // before the media callback.
        if (state == mTransportState) {
            return;
        }
        mTransportState = state;

        if (mAppCallback != null) {
            mAppCallback.onConnectState(mTransportState);
        }

        if(mMediaCallback != null){
            mMediaCallback.onConnectState(mTransportState);
        }
    }
}
