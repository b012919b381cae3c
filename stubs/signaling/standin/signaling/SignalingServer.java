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
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.function.Predicate;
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
 * Listens on 127.0.0.1 on a free port from construction on. Methods taking a key accept a client's
 * sid (given at register; for a raw regInfo, the sid its media messages carry) or its memberUuid.
 * Messages are handled on one thread, in arrival order.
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
    private final List<Socket> mRaw = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, Socket> mRawBySocket = new ConcurrentHashMap<>();
    private final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> mAnswering = new ConcurrentHashMap<>();
    private final Map<String, Integer> mForcedCodes = new ConcurrentHashMap<>();
    private final List<Runnable> mAfter = new ArrayList<>();
    private PeerConnectionFactory mFactory;

    /** One client: its socket now, the server's PeerConnection for it, what passed. */
    private static final class Client {
        volatile String mSid;
        volatile String mMemberUuid;
        volatile JSONObject mRegInfo;
        volatile WebSocket mSocket;
        volatile boolean mJoined;
        volatile boolean mHungUp;
        volatile PeerConnection mPc;
        volatile DataChannel mDataChannel;
        final Map<String, MediaStream> mMedia = new ConcurrentHashMap<>(); // received from it, by id
        final Map<String, String> mTypes = new ConcurrentHashMap<>(); // a=saturn type by stream id
        final Set<String> mPublished = new CopyOnWriteArraySet<>();
        final Map<String, MediaStream> mSubscribed = new ConcurrentHashMap<>(); // sent to it, by id
        final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
        final List<String> mData = new CopyOnWriteArrayList<>();

        Client(String sid) {
            mSid = sid;
        }
    }

    /** A request refused with a code of AMRTCMediaSignalResponseCode. */
    private static final class Refusal extends Exception {
        final int mCode;

        Refusal(int code, String message) {
            super(message);
            mCode = code;
        }
    }

    public SignalingServer() {
        // Accepted sockets are kept so that dropClient can cut one.
        mServer.setServerSocketFactory(new ServerSocketFactory() {
            @Override
            public ServerSocket createServerSocket() throws IOException {
                return new ServerSocket() {
                    @Override
                    public Socket accept() throws IOException {
                        Socket raw = super.accept();
                        mRaw.add(raw);
                        return raw;
                    }
                };
            }

            // MockWebServer 3.14.9 binds through the no-argument method only.
            @Override public ServerSocket createServerSocket(int p) { return null; }
            @Override public ServerSocket createServerSocket(int p, int b) { return null; }
            @Override public ServerSocket createServerSocket(int p, int b, InetAddress a) { return null; }
        });
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Listener());
            }
        });
        try {
            mServer.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- calls for the tests and the example

    /** "ws://127.0.0.1:port/", the signalingServer of the param JSON. */
    public String url() {
        return "ws://127.0.0.1:" + mServer.getPort() + "/";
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

    /** Every message any socket sent, accepted or not, in order. */
    public List<JSONObject> allReceived() {
        return new ArrayList<>(mReceived);
    }

    /** Every message the client sent (registers, raw regInfo, requests, responses), in order. */
    public List<JSONObject> received(String key) {
        return new ArrayList<>(client(key).mReceived);
    }

    /** The client's "media" requests of this messageType (null: all), resends included. */
    public List<JSONObject> requests(String key, String messageType) {
        return filter(client(key).mReceived, m -> "media".equals(m.getString("topic")) && !m.getBooleanValue("response")
                && (messageType == null || messageType.equals(m.getString("messageType"))));
    }

    /** The client's responses to server requests. */
    public List<JSONObject> responses(String key) {
        return filter(client(key).mReceived, m -> m.getBooleanValue("response"));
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
        return call(() -> request(client(key), messageType, body == null ? new JSONObject() : copy(body)));
    }

    /** Sends a message as it is, say one without a topic (an app message). */
    public void sendRaw(String key, JSONObject message) {
        call(() -> {
            send(client(key), copy(message));
            return null;
        });
    }

    /** Sends an offer of the server's PeerConnection as an invite request; the client's "answer"
     *  request is applied to it. Returns the requestId. */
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

    /** Sends text on the client's data channel; false when that channel is not open. */
    public boolean sendData(String key, String text) {
        DataChannel dc = client(key).mDataChannel;
        return dc != null && dc.state() == DataChannel.State.OPEN
                && dc.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** Texts the client sent on its data channel, in order. */
    public List<String> dataReceived(String key) {
        return new ArrayList<>(client(key).mData);
    }

    /** The server's PeerConnection for the client; null before its first offer. */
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
        Socket raw = ws == null ? null : mRawBySocket.get(ws);
        if (raw != null) closeQuietly(raw);
        else if (ws != null) ws.close(1001, "dropped");
    }

    /** false: requests of this messageType are recorded but not answered; true restores. */
    public void setAnswering(String messageType, boolean answer) {
        mAnswering.put(messageType, answer);
    }

    /** Answers requests of this messageType with this responseCode; 0 restores. */
    public void setForcedCode(String messageType, int code) {
        if (code == 0) mForcedCodes.remove(messageType);
        else mForcedCodes.put(messageType, code);
    }

    /** Closes every socket and PeerConnection and stops listening. */
    @Override
    public void close() {
        if (mLoop.isShutdown()) return;
        try {
            call(() -> {
                for (Socket raw : mRaw) closeQuietly(raw);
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

    // ---- sockets

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            // MockWebServer 3.14.9 serves each connection on a thread named after its remote address.
            String thread = Thread.currentThread().getName();
            for (Socket raw : mRaw) {
                if (thread.endsWith(" " + raw.getRemoteSocketAddress())) mRawBySocket.put(ws, raw);
            }
        }

        @Override public void onMessage(WebSocket ws, String text) { post(() -> handle(ws, JSON.parseObject(text))); }
        @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
        @Override public void onClosed(WebSocket ws, int code, String reason) { post(() -> unbind(ws)); }
        @Override public void onFailure(WebSocket ws, Throwable t, Response r) { post(() -> unbind(ws)); }
    }

    private void post(Runnable task) {
        try {
            mLoop.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    System.err.println("standin-signaling: " + e);
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException closed) {
            // after close()
        }
    }

    private void bind(WebSocket ws, Client c) {
        Client old = mBySocket.put(ws, c);
        if (old != null && old != c && old.mSocket == ws) old.mSocket = null;
        c.mSocket = ws;
    }

    private void unbind(WebSocket ws) {
        Socket raw = mRawBySocket.remove(ws);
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
            // A raw regInfo (shouldRegisterBack false) or an app message: noted, not answered.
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
        String type = msg.getString("messageType");
        mAfter.clear();
        if (c == null) {
            JSONObject reply = envelope(msg.getString("requestId"), type, new JSONObject());
            reply(reply, 404, "session not found: register first");
            ws.send(reply.toJSONString());
            return;
        }
        JSONObject body = msg.getJSONObject("body");
        String sid = body == null ? null : body.getString("sid");
        if (c.mSid == null && sid != null) {
            // The first media message after a raw regInfo names the client, maybe one seen before.
            Client known = find(sid);
            if (known != null && !known.mHungUp) {
                mClients.remove(c);
                known.mReceived.addAll(c.mReceived);
                known.mRegInfo = c.mRegInfo;
                bind(ws, known);
                c = known;
            } else {
                c.mSid = sid;
            }
        }
        c.mReceived.add(msg);
        if (msg.getBooleanValue("response") || type == null || Boolean.FALSE.equals(mAnswering.get(type))) return;
        // The reply echoes the body but never the client's jsep: the SDK applies a jsep it gets back.
        JSONObject out = body == null ? new JSONObject() : copy(body);
        out.remove("jsep");
        int code = 200;
        String text = "";
        try {
            Integer forced = mForcedCodes.get(type);
            if (forced != null) throw new Refusal(forced, "code set by the test");
            if (body == null) throw new Refusal(402, "body missing");
            if (sid == null) throw new Refusal(402, "body.sid missing");
            if (!sid.equals(c.mSid) || c.mHungUp) throw new Refusal(404, "session not found: " + sid);
            answer(c, type, body, out);
        } catch (Refusal r) {
            code = r.mCode;
            text = r.getMessage();
        }
        JSONObject reply = envelope(msg.getString("requestId"), type, out);
        reply.put("traceId", msg.getString("traceId"));
        if (msg.containsKey("bizHeader")) reply.put("bizHeader", msg.get("bizHeader"));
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
        if (isEmpty(uuid)) {
            reply(reply, 402, "memberUuid missing");
            ws.send(reply.toJSONString());
            return;
        }
        String sid = body.getString("sid");
        Client c = sid == null ? null : find(sid);
        if (c == null || c.mHungUp) {
            // A sid the server does not know (say, from before a restart) is taken over.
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

    // ---- media requests

    private void answer(Client c, String type, JSONObject body, JSONObject out) throws Refusal {
        switch (type) {
            case "create":
                break;
            case "info":
                // candidate, keepalive, attach...: noted (in-process ICE needs no trickle).
                if (isEmpty(body.getString("type"))) throw new Refusal(402, "info without type");
                break;
            case "invite":
                out.put("jsep", negotiate(c, body, null));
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
                        // A stream published again under its id comes as a new MediaStream.
                        MediaStream old = add ? c.mSubscribed.put(e.getKey(), e.getValue())
                                : c.mSubscribed.remove(e.getKey());
                        if (old != null && (!add || old != e.getValue())) pc.removeStream(old);
                        if (add && old != e.getValue()) pc.addStream(e.getValue());
                    }
                }));
                break;
            case "answer":
                JSONObject jsep = body.getJSONObject("jsep");
                if (jsep == null || isEmpty(jsep.getString("sdp"))) throw new Refusal(402, "answer without jsep");
                if (!"answer".equalsIgnoreCase(jsep.getString("type"))) throw new Refusal(421, "jsep type not answer");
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
            case "hangup":
                mAfter.add(() -> hangup(c));
                break;
            default:
                throw new Refusal(401, "unknown messageType " + type);
        }
    }

    /** Applies the offer in body.jsep, lets change alter the PeerConnection, returns the answer jsep. */
    private JSONObject negotiate(Client c, JSONObject body, Consumer<PeerConnection> change) throws Refusal {
        JSONObject jsep = body.getJSONObject("jsep");
        if (jsep == null) throw new Refusal(402, "jsep missing");
        // The SDK writes the SessionDescription.Type enum, so "OFFER" comes as well as "offer".
        if (!"offer".equalsIgnoreCase(jsep.getString("type"))) throw new Refusal(421, "jsep type must be offer");
        String offer = jsep.getString("sdp");
        if (isEmpty(offer)) throw new Refusal(402, "jsep.sdp missing");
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

    /** Tells the other clients of the streams the client's offer added (newStream) or dropped. */
    private void updatePublished(Client c, String offer) {
        Matcher m = SATURN.matcher(offer);
        while (m.find()) c.mTypes.put(m.group(2), m.group(1));
        Set<String> ids = new LinkedHashSet<>();
        for (m = MSID.matcher(offer); m.find(); ) {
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
            for (Client other : others(c)) sendInfoNow(other, "newStream", streamsBody(added));
        }
    }

    private void announceExisting(Client c) {
        JSONArray streams = new JSONArray();
        for (Client other : others(c)) {
            for (String id : other.mPublished) streams.add(describe(other, id));
        }
        if (!streams.isEmpty()) sendInfoNow(c, "newStream", streamsBody(streams));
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

    private static JSONObject streamsBody(JSONArray streams) {
        JSONObject body = new JSONObject();
        body.put("streams", JSON.parseArray(streams.toJSONString()));
        return body;
    }

    private static JSONObject describe(Client c, String id) {
        JSONObject s = new JSONObject();
        s.put("id", id);
        s.put("mtype", c.mTypes.getOrDefault(id, "main"));
        String display = c.mRegInfo == null ? null : c.mRegInfo.getString("display");
        s.put("display", display != null ? display : c.mMemberUuid != null ? c.mMemberUuid : c.mSid);
        return s;
    }

    /** The media of a stream another client publishes, waiting up to 2 s for its onAddStream. */
    private MediaStream publishedMedia(Client c, String id) {
        for (Client other : others(c)) {
            if (other.mPublished.contains(id)) {
                for (int i = 0; i < 200 && !other.mMedia.containsKey(id); i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                return other.mMedia.get(id);
            }
        }
        return null;
    }

    private List<Client> others(Client c) {
        return filter(mClients, o -> o != c && o.mJoined && !o.mHungUp);
    }

    // ---- messages

    private String request(Client c, String messageType, JSONObject body) {
        String requestId = UUID.randomUUID().toString();
        body.put("sid", c.mSid);
        send(c, envelope(requestId, messageType, body));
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

    private static void send(Client c, JSONObject msg) {
        WebSocket ws = c.mSocket;
        if (ws != null) ws.send(msg.toJSONString());
    }

    // ---- helpers

    /** Newest first: a sid or member that hung up and registered again is its new Client. */
    private Client find(String key) {
        List<Client> newestFirst = new ArrayList<>(mClients);
        Collections.reverse(newestFirst);
        for (Client c : newestFirst) {
            if (key != null && key.equals(c.mSid)) return c;
        }
        for (Client c : newestFirst) {
            if (key != null && key.equals(c.mMemberUuid)) return c;
        }
        return null;
    }

    private Client client(String key) {
        Client c = find(key);
        if (c == null) throw new IllegalArgumentException("no client " + key);
        return c;
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : list) {
            if (keep.test(t)) out.add(t);
        }
        return out;
    }

    /** A deep copy: fastjson's JSONObject(Map) wraps the map instead of copying it. */
    private static JSONObject copy(JSONObject o) {
        return JSON.parseObject(o.toJSONString());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void closeQuietly(Socket raw) {
        try {
            raw.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    private <T> T call(Callable<T> task) {
        try {
            return mLoop.submit(task).get(3 * WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    /** Runs one SDP step and waits for its observer: the description made, or null once set. */
    private static SessionDescription sdp(Consumer<SdpObserver> step) throws Exception {
        CompletableFuture<SessionDescription> done = new CompletableFuture<>();
        step.accept(new SdpObserver() {
            @Override public void onCreateSuccess(SessionDescription description) { done.complete(description); }
            @Override public void onSetSuccess() { done.complete(null); }
            @Override public void onCreateFailure(String error) { done.completeExceptionally(new Exception(error)); }
            @Override public void onSetFailure(String error) { done.completeExceptionally(new Exception(error)); }
        });
        try {
            return done.get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private PeerConnection pc(Client c) {
        if (c.mPc == null) {
            if (mFactory == null) {
                try {
                    mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                } catch (IllegalStateException notInitialized) {
                    // Initialized here only when no SDK did it: the engine keeps one set of options.
                    PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
                    mFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
                }
            }
            c.mPc = mFactory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
                    new MediaConstraints(), new Watcher(c));
        }
        return c.mPc;
    }

    /** Observer of the server's PeerConnection for one client and of its data channel. */
    private static final class Watcher implements PeerConnection.Observer, DataChannel.Observer {
        private final Client mClient;

        Watcher(Client client) {
            mClient = client;
        }

        @Override public void onAddStream(MediaStream stream) { mClient.mMedia.put(stream.getId(), stream); }
        @Override public void onRemoveStream(MediaStream stream) { mClient.mMedia.remove(stream.getId()); }

        @Override
        public void onDataChannel(DataChannel dc) {
            mClient.mDataChannel = dc;
            dc.registerObserver(this);
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            ByteBuffer data = buffer.data.duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            mClient.mData.add(new String(bytes, StandardCharsets.UTF_8));
        }

        @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
        @Override public void onIceCandidate(IceCandidate candidate) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onRenegotiationNeeded() { }
        @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { }
        @Override public void onBufferedAmountChange(long previousAmount) { }
        @Override public void onStateChange() { }
    }
}
