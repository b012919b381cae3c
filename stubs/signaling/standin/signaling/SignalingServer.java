/*
 * A plain stand-in for the maker's signaling/media server, used by the tests and the example. It is
 * not that server: it speaks the WebSocket protocol the SDK speaks (register, then "media" requests
 * and responses), answers offers with a stand-in org.webrtc PeerConnection per client, announces
 * and forwards streams between its clients, and lets a test push server requests.
 */
package standin.signaling;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Listens on 127.0.0.1 on a free port from construction on. A client is known by the sid the server
 * gave it (or, for a raw regInfo, the sid its media messages carry); every method taking a key
 * accepts that sid or the client's memberUuid. All handling runs on one thread, in arrival order.
 */
public final class SignalingServer implements Closeable {
    private static final long WAIT_MS = 5000;
    private static final Pattern SATURN = Pattern.compile("(?m)^a=saturn: *(\\S+) +(\\S+)");
    private static final Pattern MSID = Pattern.compile("(?m)^a=(?:ssrc:\\d+ )?msid:(\\S+)");

    private final MockWebServer mServer = new MockWebServer();
    private final ExecutorService mLoop = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Client> mClients = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, Client> mBySocket = new ConcurrentHashMap<>();
    private final List<java.net.Socket> mRaw = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, java.net.Socket> mRawBySocket = new ConcurrentHashMap<>();
    private final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> mAnswering = new ConcurrentHashMap<>();
    private final Map<String, Integer> mForcedCodes = new ConcurrentHashMap<>();
    private final List<Runnable> mAfter = new ArrayList<>();
    private PeerConnectionFactory mFactory;
    private volatile boolean mInviteAnswerFlag;

    /** One client: its current socket, the server's PeerConnection for it, and what passed. */
    private static final class Client {
        volatile String mSid;
        volatile String mMemberUuid;
        volatile JSONObject mRegInfo;
        volatile WebSocket mSocket;
        volatile boolean mJoined;
        volatile boolean mHungUp;
        PeerConnection mPc;
        volatile DataChannel mDataChannel;
        volatile PeerConnection.IceConnectionState mIceState = PeerConnection.IceConnectionState.NEW;
        final Map<String, MediaStream> mMedia = new ConcurrentHashMap<>();
        final Map<String, String> mTypes = new ConcurrentHashMap<>();
        final Set<String> mPublished = new CopyOnWriteArraySet<>();
        final Map<String, MediaStream> mSubscribed = new ConcurrentHashMap<>();
        final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
        final List<JSONObject> mSent = new CopyOnWriteArrayList<>();
        final List<String> mData = new CopyOnWriteArrayList<>();

        Client(String sid) {
            mSid = sid;
        }
    }

    /** A request refused with one of the codes of AMRTCMediaSignalResponseCode. */
    private static final class Refusal extends Exception {
        final int mCode;

        Refusal(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    public SignalingServer() {
        mServer.setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override
                    public java.net.Socket accept() throws IOException {
                        java.net.Socket raw = super.accept();
                        mRaw.add(raw);
                        return raw;
                    }
                };
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                throw new IOException("unused");
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog) throws IOException {
                throw new IOException("unused");
            }

            @Override
            public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
                throw new IOException("unused");
            }
        });
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Socket());
            }
        });
        try {
            mServer.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- calls for tests and example

    /** "ws://127.0.0.1:port/", the signalingServer of the param JSON. */
    public String url() {
        return "ws://127.0.0.1:" + mServer.getPort() + "/";
    }

    /** "http://127.0.0.1:port/": the same endpoint as a URL okhttp's HttpUrl.parse accepts. */
    public String httpUrl() {
        return "http://127.0.0.1:" + mServer.getPort() + "/";
    }

    /** Sids of the clients known so far, in order of arrival (hung-up ones included). */
    public List<String> sids() {
        List<String> sids = new ArrayList<>();
        for (Client c : mClients) {
            if (c.mSid != null) sids.add(c.mSid);
        }
        return sids;
    }

    /** The sid of the client with this sid or memberUuid, or null. */
    public String sid(String key) {
        Client c = find(key);
        return c == null ? null : c.mSid;
    }

    /** Whether the client has a socket open now. */
    public boolean isOnline(String key) {
        Client c = find(key);
        return c != null && c.mSocket != null;
    }

    /** Every message any socket sent, in order, whether or not it was accepted. */
    public List<JSONObject> allReceived() {
        return new ArrayList<>(mReceived);
    }

    /** Every message the client sent (registers, raw regInfo, requests, responses), in order. */
    public List<JSONObject> received(String key) {
        return new ArrayList<>(client(key).mReceived);
    }

    /** The client's "media" requests of this messageType (null: all), resends included. */
    public List<JSONObject> requests(String key, String messageType) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject msg : client(key).mReceived) {
            if ("media".equals(msg.getString("topic")) && !msg.getBooleanValue("response")
                    && (messageType == null || messageType.equals(msg.getString("messageType")))) {
                list.add(msg);
            }
        }
        return list;
    }

    /** The client's responses to server requests. */
    public List<JSONObject> responses(String key) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject msg : client(key).mReceived) {
            if (msg.getBooleanValue("response")) list.add(msg);
        }
        return list;
    }

    /** Everything the server sent the client: register replies, responses, requests. */
    public List<JSONObject> sent(String key) {
        return new ArrayList<>(client(key).mSent);
    }

    /** The first request of this messageType the client sent, waiting up to timeoutMs; or null. */
    public JSONObject awaitRequest(String key, String messageType, long timeoutMs) {
        await(() -> find(key) != null && !requests(key, messageType).isEmpty(), timeoutMs);
        return find(key) == null || requests(key, messageType).isEmpty() ? null
                : requests(key, messageType).get(0);
    }

    /** Polls the condition every 10 ms until it holds or timeoutMs passed; returns its last value. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Sends an info request (ring, netGrade, netWeak, closeVideo, openVideo...); returns its requestId. */
    public String sendInfo(String key, String type, JSONObject body) {
        JSONObject copy = body == null ? new JSONObject() : copy(body);
        copy.put("type", type);
        return sendRequest(key, "info", copy);
    }

    /** Sends a hangup request {causeCode, cause}; returns its requestId. */
    public String sendHangup(String key, int causeCode, String cause) {
        JSONObject body = new JSONObject();
        body.put("causeCode", causeCode);
        body.put("cause", cause);
        return sendRequest(key, "hangup", body);
    }

    /** Sends any "media" request; returns its requestId. */
    public String sendRequest(String key, String messageType, JSONObject body) {
        return call(() -> request(client(key), messageType, body == null ? new JSONObject() : body));
    }

    /** Makes the server's PeerConnection offer and sends it as an invite request; the client's
     *  "answer" request is then applied. Returns the requestId. */
    public String sendOffer(String key) {
        return call(() -> {
            Client c = client(key);
            PeerConnection pc = pc(c);
            SessionDescription offer = sdp(o -> pc.createOffer(o, new MediaConstraints()));
            sdp(o -> pc.setLocalDescription(o, offer));
            JSONObject body = new JSONObject();
            body.put("jsep", jsep("offer", offer.description));
            return request(c, "invite", body);
        });
    }

    /** Sends text on the client's data channel as the server; false if that channel is not open. */
    public boolean sendData(String key, String text) {
        DataChannel dc = client(key).mDataChannel;
        if (dc == null || dc.state() != DataChannel.State.OPEN) return false;
        return dc.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Texts the client sent on its data channel, in order. */
    public List<String> dataReceived(String key) {
        return new ArrayList<>(client(key).mData);
    }

    /** State of the client's data channel as the server sees it, or null before it arrived. */
    public DataChannel.State dataChannelState(String key) {
        DataChannel dc = client(key).mDataChannel;
        return dc == null ? null : dc.state();
    }

    /** ICE state of the server's PeerConnection for the client. */
    public PeerConnection.IceConnectionState iceState(String key) {
        return client(key).mIceState;
    }

    /** The server's PeerConnection for the client, or null before its first offer. */
    public PeerConnection peerConnection(String key) {
        return client(key).mPc;
    }

    /** Ids of the streams published now, by any client. */
    public Set<String> streams() {
        Set<String> ids = new LinkedHashSet<>();
        for (Client c : mClients) ids.addAll(c.mPublished);
        return ids;
    }

    /** Ids of the streams the server's PeerConnection sends to this client. */
    public Set<String> subscriptions(String key) {
        return new LinkedHashSet<>(client(key).mSubscribed.keySet());
    }

    /** Cuts the client's TCP connection without a close handshake; the client sees a failure. */
    public void dropClient(String key) {
        WebSocket ws = client(key).mSocket;
        java.net.Socket raw = ws == null ? null : mRawBySocket.get(ws);
        if (raw != null) closeQuietly(raw);
        else if (ws != null) ws.close(1001, "dropped");
    }

    /** false: requests of this messageType are recorded but left unanswered (true again restores). */
    public void setAnswering(String messageType, boolean answer) {
        mAnswering.put(messageType, answer);
    }

    /** Answers every request of this messageType with this responseCode; 0 restores normal answers. */
    public void setForcedCode(String messageType, int code) {
        if (code == 0) mForcedCodes.remove(messageType);
        else mForcedCodes.put(messageType, code);
    }

    /** true: invite responses carry "answer": true, so the SDK also reports its Answer event. */
    public void setInviteAnswerFlag(boolean flag) {
        mInviteAnswerFlag = flag;
    }

    /** Closes every socket and PeerConnection and stops listening. */
    @Override
    public void close() {
        try {
            call(() -> {
                for (java.net.Socket raw : mRaw) closeQuietly(raw);
                for (Client c : mClients) {
                    if (c.mPc != null) c.mPc.dispose();
                    c.mPc = null;
                }
                if (mFactory != null) mFactory.dispose();
                mFactory = null;
                return null;
            });
        } finally {
            mLoop.shutdownNow();
            try {
                mServer.shutdown();
            } catch (IOException e) {
                System.err.println("standin-signaling: shutdown: " + e);
            }
        }
    }

    public void shutdown() {
        close();
    }

    // ---------------------------------------------------------------- socket side

    private final class Socket extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            // MockWebServer 3.14.9 serves each connection on a thread named after its remote address.
            String thread = Thread.currentThread().getName();
            for (java.net.Socket raw : mRaw) {
                if (thread.endsWith(" " + raw.getRemoteSocketAddress())) mRawBySocket.put(ws, raw);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            mLoop.execute(() -> {
                try {
                    handle(ws, JSON.parseObject(text));
                } catch (Exception e) {
                    System.err.println("standin-signaling: cannot handle " + text + ": " + e);
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            mLoop.execute(() -> unbind(ws));
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            mLoop.execute(() -> unbind(ws));
        }
    }

    private void bind(WebSocket ws, Client c) {
        Client old = mBySocket.put(ws, c);
        if (old != null && old != c && old.mSocket == ws) old.mSocket = null;
        c.mSocket = ws;
    }

    private void unbind(WebSocket ws) {
        java.net.Socket raw = mRawBySocket.remove(ws);
        if (raw != null) mRaw.remove(raw);
        Client c = mBySocket.remove(ws);
        if (c != null && c.mSocket == ws) c.mSocket = null;
    }

    private void handle(WebSocket ws, JSONObject msg) {
        mReceived.add(msg);
        String topic = msg.getString("topic");
        if ("ws_meeting".equals(topic)) {
            register(ws, msg);
            return;
        }
        Client c = mBySocket.get(ws);
        if (!"media".equals(topic)) {
            // A raw regInfo (shouldRegisterBack false) or an app message: noted, never answered.
            if (c == null) {
                c = new Client(null);
                c.mRegInfo = msg;
                c.mMemberUuid = msg.getString("memberUuid");
                mClients.add(c);
                bind(ws, c);
            }
            c.mReceived.add(msg);
            return;
        }
        if (c == null) {
            JSONObject reply = envelope(msg.getString("requestId"), msg.getString("messageType"), new JSONObject());
            reply(reply, 404, "session not found: register first");
            ws.send(reply.toJSONString());
            return;
        }
        JSONObject body = msg.getJSONObject("body");
        String sid = body == null ? null : body.getString("sid");
        if (c.mSid == null && sid != null) {
            // First media message after a raw regInfo: it names the client, maybe one known before.
            Client known = find(sid);
            if (known != null && !known.mHungUp) {
                mClients.remove(c);
                known.mReceived.addAll(c.mReceived);
                bind(ws, known);
                c = known;
            } else {
                c.mSid = sid;
            }
        }
        c.mReceived.add(msg);
        if (msg.getBooleanValue("response")) return;
        String type = msg.getString("messageType");
        if (type == null || Boolean.FALSE.equals(mAnswering.get(type))) return;
        JSONObject out = body == null ? new JSONObject() : copy(body);
        int code = 200;
        String text = "";
        Integer forced = mForcedCodes.get(type);
        try {
            if (forced != null) throw new Refusal(forced, "code set by the test");
            if (body == null) throw new Refusal(402, "body missing");
            if (sid == null) throw new Refusal(402, "body.sid missing");
            if (!sid.equals(c.mSid)) throw new Refusal(404, "unknown sid " + sid);
            if (c.mHungUp) throw new Refusal(404, "session hung up");
            answer(c, type, body, out);
        } catch (Refusal r) {
            code = r.mCode;
            text = r.getMessage();
        }
        JSONObject reply = envelope(msg.getString("requestId"), type, out);
        if (msg.containsKey("bizHeader")) reply.put("bizHeader", msg.get("bizHeader"));
        reply.put("traceId", msg.getString("traceId"));
        reply(reply, code, text);
        send(c, reply);
        if (code == 200 && !c.mJoined) {
            c.mJoined = true;
            announceExisting(c);
        }
        for (Runnable r : mAfter) r.run();
        mAfter.clear();
    }

    private void register(WebSocket ws, JSONObject msg) {
        JSONObject body = msg.getJSONObject("body");
        String uuid = body == null ? null : body.getString("memberUuid");
        JSONObject out = new JSONObject();
        JSONObject reply = envelope(msg.getString("requestId"), "register", out);
        reply.put("topic", "ws_meeting");
        if (uuid == null || uuid.isEmpty()) {
            reply(reply, 402, "memberUuid missing");
            ws.send(reply.toJSONString());
            return;
        }
        String sid = body.getString("sid");
        Client c = sid == null ? null : find(sid);
        if (c == null || c.mHungUp) {
            c = new Client(sid != null ? sid : "sid-" + UUID.randomUUID());
            mClients.add(c);
        }
        c.mMemberUuid = uuid;
        c.mRegInfo = body;
        c.mReceived.add(msg);
        bind(ws, c);
        out.put("sid", c.mSid);
        reply(reply, 200, "");
        send(c, reply);
    }

    // ---------------------------------------------------------------- media requests

    private void answer(Client c, String type, JSONObject body, JSONObject out) throws Refusal {
        switch (type) {
            case "create":
                break;
            case "info":
                // candidate, keepalive, attach, iceReady...: noted. Trickle ICE is not needed here.
                if (isEmpty(body.getString("type"))) throw new Refusal(402, "info without type");
                break;
            case "invite":
                out.put("jsep", negotiate(c, body, null));
                if (mInviteAnswerFlag) out.put("answer", true);
                break;
            case "modify":
                if (body.containsKey("jsep")) {
                    out.put("jsep", negotiate(c, body, null));
                } else {
                    String stream = body.getString("stream");
                    if (isEmpty(stream)) throw new Refusal(402, "modify without jsep or stream");
                    if (!streams().contains(stream) && !c.mSubscribed.containsKey(stream)) {
                        throw new Refusal(401, "unknown stream " + stream);
                    }
                }
                break;
            case "subscribe":
            case "unsubscribe":
                boolean add = "subscribe".equals(type);
                JSONArray ids = body.getJSONArray("streams");
                if (ids == null || ids.isEmpty()) throw new Refusal(402, type + " without streams");
                if (!body.containsKey("jsep")) throw new Refusal(402, type + " without jsep");
                Map<String, MediaStream> media = new LinkedHashMap<>();
                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.getString(i);
                    MediaStream m = add ? publishedMedia(c, id) : c.mSubscribed.get(id);
                    if (m == null) throw new Refusal(401, (add ? "unknown stream " : "not subscribed ") + id);
                    media.put(id, m);
                }
                out.put("jsep", negotiate(c, body, pc -> {
                    for (Map.Entry<String, MediaStream> e : media.entrySet()) {
                        if (add && c.mSubscribed.putIfAbsent(e.getKey(), e.getValue()) == null) {
                            pc.addStream(e.getValue());
                        } else if (!add && c.mSubscribed.remove(e.getKey()) != null) {
                            pc.removeStream(e.getValue());
                        }
                    }
                }));
                break;
            case "answer": {
                JSONObject jsep = body.getJSONObject("jsep");
                if (jsep == null || isEmpty(jsep.getString("sdp"))) throw new Refusal(402, "answer without jsep");
                if (!"answer".equalsIgnoreCase(jsep.getString("type"))) throw new Refusal(421, "jsep type must be answer");
                PeerConnection pc = c.mPc;
                if (pc == null || pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    throw new Refusal(421, "no offer outstanding");
                }
                try {
                    sdp(o -> pc.setRemoteDescription(o, new SessionDescription(SessionDescription.Type.ANSWER,
                            jsep.getString("sdp"))));
                } catch (Exception e) {
                    throw new Refusal(422, "answer not applied: " + e.getMessage());
                }
                break;
            }
            case "hangup":
                mAfter.add(() -> hangup(c));
                break;
            default:
                throw new Refusal(401, "unknown messageType " + type);
        }
    }

    /** Applies the offer in body.jsep, lets change alter the PeerConnection, answers it. */
    private JSONObject negotiate(Client c, JSONObject body, Consumer<PeerConnection> change) throws Refusal {
        JSONObject jsep = body.getJSONObject("jsep");
        if (jsep == null) throw new Refusal(402, "jsep missing");
        // The SDK writes the SessionDescription.Type enum, so "OFFER" comes as well as "offer".
        if (!"offer".equalsIgnoreCase(jsep.getString("type"))) throw new Refusal(421, "jsep type must be offer");
        String offer = jsep.getString("sdp");
        if (isEmpty(offer)) throw new Refusal(402, "jsep.sdp missing");
        if (!offer.startsWith("v=0")) throw new Refusal(422, "jsep.sdp is no SDP");
        PeerConnection pc = pc(c);
        SessionDescription answer;
        try {
            sdp(o -> pc.setRemoteDescription(o, new SessionDescription(SessionDescription.Type.OFFER, offer)));
            if (change != null) change.accept(pc);
            answer = sdp(o -> pc.createAnswer(o, new MediaConstraints()));
            sdp(o -> pc.setLocalDescription(o, answer));
        } catch (Exception e) {
            throw new Refusal(422, "offer not answered: " + e.getMessage());
        }
        mAfter.add(() -> updatePublished(c, offer));
        return jsep("answer", answer.description);
    }

    /** Announces the streams the client's offer added or dropped to the other clients. */
    private void updatePublished(Client c, String offer) {
        Matcher m = SATURN.matcher(offer);
        while (m.find()) c.mTypes.put(m.group(2), m.group(1));
        Set<String> ids = new LinkedHashSet<>();
        m = MSID.matcher(offer);
        while (m.find()) {
            if (!"-".equals(m.group(1))) ids.add(m.group(1));
        }
        for (String id : c.mPublished) {
            if (!ids.contains(id)) {
                c.mPublished.remove(id);
                broadcastRemove(c, id);
            }
        }
        JSONArray added = new JSONArray();
        for (String id : ids) {
            if (c.mPublished.add(id)) added.add(describe(c, id));
        }
        if (!added.isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("streams", added);
            for (Client other : others(c)) sendInfoNow(other, "newStream", copy(body));
        }
    }

    private void announceExisting(Client c) {
        JSONArray streams = new JSONArray();
        for (Client other : others(c)) {
            for (String id : other.mPublished) streams.add(describe(other, id));
        }
        if (!streams.isEmpty()) {
            JSONObject body = new JSONObject();
            body.put("streams", streams);
            sendInfoNow(c, "newStream", body);
        }
    }

    private void broadcastRemove(Client c, String id) {
        for (Client other : others(c)) {
            JSONObject body = new JSONObject();
            body.put("stream", id);
            sendInfoNow(other, "removeStream", body);
        }
    }

    private void hangup(Client c) {
        c.mHungUp = true;
        for (String id : c.mPublished) broadcastRemove(c, id);
        c.mPublished.clear();
        if (c.mPc != null) c.mPc.dispose();
        c.mPc = null;
    }

    private JSONObject describe(Client c, String id) {
        JSONObject s = new JSONObject();
        s.put("id", id);
        s.put("mtype", c.mTypes.getOrDefault(id, "main"));
        String display = c.mRegInfo == null ? null : c.mRegInfo.getString("display");
        s.put("display", display != null ? display : c.mMemberUuid != null ? c.mMemberUuid : c.mSid);
        return s;
    }

    /** The media of a stream another client publishes, waiting briefly for its onAddStream. */
    private MediaStream publishedMedia(Client c, String id) {
        for (Client other : others(c)) {
            if (other.mPublished.contains(id)) {
                await(() -> other.mMedia.containsKey(id), 2000);
                return other.mMedia.get(id);
            }
        }
        return null;
    }

    private List<Client> others(Client c) {
        List<Client> list = new ArrayList<>();
        for (Client other : mClients) {
            if (other != c && other.mJoined && !other.mHungUp) list.add(other);
        }
        return list;
    }

    // ---------------------------------------------------------------- messages

    private String request(Client c, String messageType, JSONObject body) {
        String requestId = UUID.randomUUID().toString();
        body.put("sid", c.mSid);
        JSONObject msg = envelope(requestId, messageType, body);
        send(c, msg);
        return requestId;
    }

    private void sendInfoNow(Client c, String type, JSONObject body) {
        body.put("type", type);
        request(c, "info", body);
    }

    private static JSONObject envelope(String requestId, String messageType, JSONObject body) {
        JSONObject msg = new JSONObject();
        msg.put("version", "1");
        msg.put("traceId", "");
        msg.put("requestId", requestId);
        msg.put("messageId", UUID.randomUUID().toString());
        msg.put("topic", "media");
        msg.put("messageType", messageType);
        msg.put("bornTime", System.currentTimeMillis());
        msg.put("encryptedBody", 0);
        JSONObject from = new JSONObject();
        from.put("sessionId", "system");
        msg.put("from", from);
        msg.put("body", body);
        return msg;
    }

    private static void reply(JSONObject msg, int code, String text) {
        msg.put("response", true);
        msg.put("responseCode", code);
        msg.put("responseMsg", text);
    }

    private static JSONObject jsep(String type, String sdp) {
        JSONObject jsep = new JSONObject();
        jsep.put("type", type);
        jsep.put("sdp", sdp);
        return jsep;
    }

    private static boolean send(Client c, JSONObject msg) {
        c.mSent.add(msg);
        WebSocket ws = c.mSocket;
        return ws != null && ws.send(msg.toJSONString());
    }

    // ---------------------------------------------------------------- helpers

    private Client find(String key) {
        if (key == null) return null;
        for (Client c : mClients) {
            if (key.equals(c.mSid)) return c;
        }
        for (Client c : mClients) {
            if (key.equals(c.mMemberUuid)) return c;
        }
        return null;
    }

    private Client client(String key) {
        Client c = find(key);
        if (c == null) throw new IllegalArgumentException("no client " + key);
        return c;
    }

    /** A deep copy: fastjson's JSONObject(Map) wraps the map instead of copying it. */
    private static JSONObject copy(JSONObject o) {
        return JSON.parseObject(o.toJSONString());
    }

    private static void closeQuietly(java.net.Socket raw) {
        try {
            raw.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private <T> T call(Callable<T> task) {
        try {
            return mLoop.submit(task).get(WAIT_MS * 3, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        }
    }

    /** Runs one SDP step and waits for its observer: the description created, or null once set. */
    private static SessionDescription sdp(Consumer<SdpObserver> step) throws Exception {
        CompletableFuture<SessionDescription> done = new CompletableFuture<>();
        step.accept(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                done.complete(description);
            }

            @Override
            public void onSetSuccess() {
                done.complete(null);
            }

            @Override
            public void onCreateFailure(String error) {
                done.completeExceptionally(new IllegalStateException(error));
            }

            @Override
            public void onSetFailure(String error) {
                done.completeExceptionally(new IllegalStateException(error));
            }
        });
        try {
            return done.get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private PeerConnection pc(Client c) {
        if (c.mPc == null) {
            if (mFactory == null) {
                try {
                    mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                } catch (IllegalStateException notInitialized) {
                    // Initialized here only when no SDK did it: the options are global to the engine.
                    PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
                    mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                }
            }
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
            c.mPc = mFactory.createPeerConnection(config, new MediaConstraints(), new Watcher(c));
        }
        return c.mPc;
    }

    /** Observer of the server's PeerConnection for one client. */
    private static final class Watcher implements PeerConnection.Observer {
        private final Client mClient;

        Watcher(Client client) {
            mClient = client;
        }

        @Override
        public void onAddStream(MediaStream stream) {
            mClient.mMedia.put(stream.getId(), stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            mClient.mMedia.remove(stream.getId());
        }

        @Override
        public void onDataChannel(DataChannel dc) {
            mClient.mDataChannel = dc;
            dc.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long previous) {
                }

                @Override
                public void onStateChange() {
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    ByteBuffer data = buffer.data.duplicate();
                    byte[] bytes = new byte[data.remaining()];
                    data.get(bytes);
                    mClient.mData.add(new String(bytes, StandardCharsets.UTF_8));
                }
            });
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            mClient.mIceState = state;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
        }
    }
}
