/*
 * Stand-in for the maker's WebRTC build (org.webrtc), which no registry serves and whose native
 * code cannot load on the JVM: a peer connection of the in-process stand-in engine, own code
 * written from the SDK's calls. It keeps the JSEP signaling states, writes offers and answers from
 * its senders, data channels and constraints (one m-section per media kind), gathers host
 * candidates from this machine's interfaces and srflx/relay ones through IceServerProbe, and pairs
 * with the stand-in peer connection in this process whose descriptions hold its ICE credentials
 * the other way round. Paired, ICE connects, data channels open, frames and audio packets pass to
 * the peer's remote tracks, and stats count what passed. Callbacks come on the connection's own
 * thread.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class PeerConnection {
    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /** LOW_COST leaves out cellular networks. */
    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return urls + " [" + username + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        /** RTP data channels (m=application over RTP) instead of SCTP ones. */
        public boolean enableRtpDataChannel;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        /** Unified-plan only; this engine negotiates Plan B and never calls it. */
        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** CHECKING with no peer ends in FAILED after this. */
    static final long CHECKING_TIMEOUT_MS = 5000;
    /** DISCONNECTED (peer gone) ends in FAILED after this. */
    static final long DISCONNECTED_TIMEOUT_MS = 3000;
    static final int PROBE_TIMEOUT_MS = 3000;
    /** Adapter type bits, as in PeerConnectionFactory.Options.networkIgnoreMask. */
    private static final int ETHERNET = 1, WIFI = 2, CELLULAR = 4, VPN = 8, LOOPBACK = 16;
    private static final String TAG = "PeerConnection";
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
    private static final Pattern MAX_AVERAGE_BITRATE = Pattern.compile("maxaveragebitrate=(\\d+)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger sThreads = new AtomicInteger();
    /** Guards pairing: the ufrag registry, mPeer and DataChannel.mRemote. */
    static final Object LOCK = new Object();
    private static final Map<String, PeerConnection> sByUfrag = new HashMap<>();

    private final RTCConfiguration mConfig;
    private final MediaConstraints mConstraints;
    private final Observer mObserver;
    private final int mIgnoreMask;
    private final ScheduledThreadPoolExecutor mExec;
    private final String mCname = token(16);
    private final long mSessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int mSdpVersion;
    private String mUfrag;
    private String mPwd = token(24);
    private String mPrevRemoteUfrag;
    private volatile SignalingState mSignaling = SignalingState.STABLE;
    private volatile IceConnectionState mIce = IceConnectionState.NEW;
    private IceGatheringState mGatheringState = IceGatheringState.NEW;
    private volatile SessionDescription.Parsed mLocal;
    private volatile SessionDescription.Parsed mRemote;
    private final List<MediaStream> mLocalStreams = new CopyOnWriteArrayList<>();
    private final List<RtpSender> mSenders = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> mRemoteStreams = new LinkedHashMap<>();
    private volatile Map<Long, MediaStreamTrack> mRemoteTracks = new HashMap<>();
    final List<DataChannel> mChannels = new CopyOnWriteArrayList<>();
    private volatile PeerConnection mPeer;
    private volatile boolean mClosed;
    private volatile boolean mNegotiationNeeded;
    private ScheduledFuture<?> mIceTimer;
    private ScheduledFuture<?> mAudioTimer;
    private volatile int mGathering;
    private String mGatheredUfrag;
    private final List<DatagramSocket> mSockets = new CopyOnWriteArrayList<>();
    private final Map<Long, Counter> mSent = new ConcurrentHashMap<>();
    private final Map<Long, Counter> mReceived = new ConcurrentHashMap<>();
    private long mBweMs = System.currentTimeMillis();
    private long mBweSent;
    private long mBweVideo;
    private long mBweReceived;

    PeerConnection(RTCConfiguration config, MediaConstraints constraints, Observer observer, int networkIgnoreMask) {
        mConfig = config == null ? new RTCConfiguration(new ArrayList<>()) : config;
        mConstraints = constraints == null ? new MediaConstraints() : constraints;
        mObserver = observer;
        mIgnoreMask = networkIgnoreMask;
        mExec = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "pc-signaling-" + sThreads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        mExec.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        mUfrag = freshUfrag();
    }

    public SignalingState signalingState() {
        return mSignaling;
    }

    public IceConnectionState iceConnectionState() {
        return mIce;
    }

    /** Makes a sender per track of the stream (Plan B); renegotiation follows. */
    public boolean addStream(MediaStream stream) {
        synchronized (LOCK) {
            if (mClosed || stream == null || mLocalStreams.contains(stream)) {
                return false;
            }
            mLocalStreams.add(stream);
            for (MediaStreamTrack track : tracks(stream)) {
                boolean video = track instanceof VideoTrack;
                mSenders.add(new RtpSender(this, track, stream.getId(), newSsrc(), video ? newSsrc() : 0));
            }
        }
        negotiationNeeded();
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (LOCK) {
            if (mClosed || !mLocalStreams.remove(stream)) {
                return;
            }
            for (RtpSender sender : mSenders) {
                if (sender.mStreamId.equals(stream.getId())) {
                    mSenders.remove(sender);
                    sender.detach();
                }
            }
        }
        negotiationNeeded();
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label, init);
        synchronized (LOCK) {
            if (mClosed) {
                return null;
            }
            mChannels.add(channel);
        }
        if (hasData(mLocal)) {
            post(this::openChannels);
        } else {
            negotiationNeeded();
        }
        return channel;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(mSenders);
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            SignalingState state = mSignaling;
            if (mClosed || state == SignalingState.HAVE_REMOTE_OFFER) {
                observer.onCreateFailure("CreateOffer called in wrong state: " + state);
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                        writeOffer(constraints == null ? new MediaConstraints() : constraints)));
            }
        });
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        post(() -> {
            SignalingState state = mSignaling;
            if (mClosed || state != SignalingState.HAVE_REMOTE_OFFER) {
                observer.onCreateFailure("CreateAnswer called without a remote offer, in state " + state);
            } else {
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, writeAnswer()));
            }
        });
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
        post(() -> apply(observer, sdp, true));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
        post(() -> apply(observer, sdp, false));
    }

    /** Legacy reports, for one track or (null) all; false and no callback once closed. */
    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        if (mClosed || observer == null) {
            return false;
        }
        post(() -> observer.onComplete(reports(track)));
        return true;
    }

    public void close() {
        PeerConnection peer;
        synchronized (LOCK) {
            if (mClosed) {
                return;
            }
            mClosed = true;
            sByUfrag.remove(mUfrag, this);
            peer = mPeer;
            mPeer = null;
            if (peer != null && peer.mPeer == this) {
                peer.mPeer = null;
            } else {
                peer = null;
            }
        }
        for (DataChannel channel : mChannels) {
            channel.close();
        }
        for (DatagramSocket socket : mSockets) {
            socket.close();
        }
        post(() -> {
            cancelTimers();
            setSignaling(SignalingState.CLOSED);
            setIce(IceConnectionState.CLOSED);
        });
        if (peer != null) {
            peer.post(peer::peerLost);
        }
    }

    public void dispose() {
        close();
        // Added local streams are neither removed nor disposed here, unlike the SDK's dispose,
        // which removes and disposes each one before freeing the native connection.
        for (RtpSender sender : mSenders) {
            sender.release();
        }
        mExec.shutdown();
    }

    // ---- engine thread and state changes

    void post(Runnable r) {
        try {
            mExec.execute(() -> {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    Logging.e(TAG, "task failed: " + e);
                }
            });
        } catch (RejectedExecutionException e) {
            // disposed
        }
    }

    private ScheduledFuture<?> later(Runnable r, long ms) {
        try {
            return mExec.schedule(r, ms, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    private void setSignaling(SignalingState state) {
        if (mSignaling != state) {
            mSignaling = state;
            mObserver.onSignalingChange(state);
        }
    }

    private void setIce(IceConnectionState state) {
        if (mIce != state) {
            mIce = state;
            mObserver.onIceConnectionChange(state);
        }
    }

    private void setGathering(IceGatheringState state) {
        if (mGatheringState != state) {
            mGatheringState = state;
            mObserver.onIceGatheringChange(state);
        }
    }

    private void negotiationNeeded() {
        mNegotiationNeeded = true;
        post(this::fireNegotiation);
    }

    private void fireNegotiation() {
        if (!mClosed && mNegotiationNeeded && mSignaling == SignalingState.STABLE) {
            mNegotiationNeeded = false;
            mObserver.onRenegotiationNeeded();
        }
    }

    private void cancelTimers() {
        if (mIceTimer != null) {
            mIceTimer.cancel(false);
            mIceTimer = null;
        }
        if (mAudioTimer != null) {
            mAudioTimer.cancel(false);
            mAudioTimer = null;
        }
    }

    // ---- descriptions

    private void apply(SdpObserver observer, SessionDescription sdp, boolean local) {
        SessionDescription.Parsed p;
        SignalingState next;
        try {
            if (mClosed) {
                throw new IllegalStateException("PeerConnection is closed.");
            }
            if (sdp == null || sdp.type == null) {
                throw new IllegalArgumentException("SessionDescription is NULL.");
            }
            p = SessionDescription.parse(sdp.description);
            if (p.ufrag == null) {
                throw new IllegalArgumentException("No usable m= section.");
            }
            next = nextState(sdp.type, local);
            if (sdp.type != SessionDescription.Type.OFFER) {
                matchOffer(p, local ? mRemote : mLocal);
            }
        } catch (RuntimeException e) {
            observer.onSetFailure("Failed to set " + (local ? "local" : "remote") + " "
                    + (sdp == null || sdp.type == null ? "" : sdp.type.canonicalForm()) + " sdp: " + e.getMessage());
            return;
        }
        synchronized (LOCK) {
            if (local) {
                sByUfrag.remove(mUfrag, this);
                mLocal = p;
                mUfrag = p.ufrag;
                mPwd = p.pwd;
                sByUfrag.put(mUfrag, this);
                for (RtpSender sender : mSenders) {
                    SessionDescription.Section s = p.section(sender.mKind);
                    sender.refresh(s == null ? new ArrayList<>() : s.layers(sender.id()), s != null && s.sends());
                }
            } else {
                mPrevRemoteUfrag = mRemote == null ? null : mRemote.ufrag;
                mRemote = p;
            }
        }
        if (!local) {
            updateRemoteStreams(p);
        }
        setSignaling(next);
        observer.onSetSuccess();
        if (local && !p.ufrag.equals(mGatheredUfrag)) {
            startGathering(p);
        }
        checkIce();
        fireNegotiation();
    }

    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        SignalingState s = mSignaling;
        SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState theirs = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        if (type == SessionDescription.Type.OFFER && (s == SignalingState.STABLE || s == mine)) {
            return mine;
        }
        if (type == SessionDescription.Type.ANSWER && s == theirs) {
            return SignalingState.STABLE;
        }
        // A PRANSWER always fails here, so the HAVE_..._PRANSWER states are never reached; the SDK
        // accepts a provisional answer and moves to the matching one.
        throw new IllegalStateException("Called in wrong state: " + s);
    }

    private static void matchOffer(SessionDescription.Parsed answer, SessionDescription.Parsed offer) {
        boolean same = offer != null && offer.sections.size() == answer.sections.size();
        for (int i = 0; same && i < offer.sections.size(); i++) {
            same = offer.sections.get(i).media.equals(answer.sections.get(i).media);
        }
        if (!same) {
            throw new IllegalArgumentException("The m-sections of the answer do not match the offer.");
        }
    }

    /** Streams named by the remote msid lines: new ones reported, gone ones removed. */
    private void updateRemoteStreams(SessionDescription.Parsed p) {
        Map<String, List<String[]>> wanted = new LinkedHashMap<>();
        Map<Long, String[]> bySsrc = new HashMap<>();
        for (SessionDescription.Section s : p.sections) {
            if (!s.sends() || !s.media.equals("audio") && !s.media.equals("video")) {
                continue;
            }
            for (Map.Entry<Long, String> e : s.msid.entrySet()) {
                String[] st = e.getValue().split(" ");
                List<String[]> tracks = wanted.computeIfAbsent(st[0], k -> new ArrayList<>());
                if (tracks.stream().noneMatch(t -> t[0].equals(s.media) && t[1].equals(st[1]))) {
                    tracks.add(new String[] {s.media, st[1]});
                }
                bySsrc.put(e.getKey(), new String[] {st[0], s.media, st[1]});
            }
        }
        List<MediaStream> removed = new ArrayList<>();
        List<MediaStream> added = new ArrayList<>();
        for (String id : new ArrayList<>(mRemoteStreams.keySet())) {
            if (!wanted.containsKey(id)) {
                removed.add(mRemoteStreams.remove(id));
            }
        }
        for (Map.Entry<String, List<String[]>> e : wanted.entrySet()) {
            MediaStream stream = mRemoteStreams.get(e.getKey());
            if (stream == null) {
                stream = new MediaStream(e.getKey());
                mRemoteStreams.put(e.getKey(), stream);
                added.add(stream);
            }
            for (MediaStreamTrack t : tracks(stream)) {
                if (e.getValue().stream().noneMatch(w -> w[0].equals(t.kind()) && w[1].equals(t.id()))) {
                    if (t instanceof AudioTrack) {
                        stream.removeTrack((AudioTrack) t);
                    } else {
                        stream.removeTrack((VideoTrack) t);
                    }
                }
            }
            for (String[] w : e.getValue()) {
                if (findTrack(stream, w[0], w[1]) == null && w[0].equals("audio")) {
                    stream.addTrack(new AudioTrack(w[1]));
                } else if (findTrack(stream, w[0], w[1]) == null) {
                    stream.addTrack(new VideoTrack(w[1]));
                }
            }
        }
        Map<Long, MediaStreamTrack> tracks = new HashMap<>();
        for (Map.Entry<Long, String[]> e : bySsrc.entrySet()) {
            String[] v = e.getValue();
            tracks.put(e.getKey(), findTrack(mRemoteStreams.get(v[0]), v[1], v[2]));
        }
        mRemoteTracks = tracks;
        for (MediaStream stream : removed) {
            mObserver.onRemoveStream(stream);
        }
        for (MediaStream stream : added) {
            mObserver.onAddStream(stream);
        }
    }

    private static List<MediaStreamTrack> tracks(MediaStream stream) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        return tracks;
    }

    private static MediaStreamTrack findTrack(MediaStream stream, String kind, String id) {
        for (MediaStreamTrack t : kind.equals("audio") ? stream.audioTracks : stream.videoTracks) {
            if (t.id().equals(id)) {
                return t;
            }
        }
        return null;
    }

    // ---- SDP writing

    private String writeOffer(MediaConstraints c) {
        String ufrag = mUfrag;
        String pwd = mPwd;
        if ("true".equalsIgnoreCase(c.find("IceRestart"))) {
            ufrag = freshUfrag();
            pwd = token(24);
        }
        boolean audio = hasSender("audio");
        boolean video = hasSender("video");
        SessionDescription.Parsed local = mLocal;
        // without the constraint: keep receiving what is received now, else receive what is sent
        boolean recvAudio = flag(c, "OfferToReceiveAudio", receives(local, "audio", audio));
        boolean recvVideo = flag(c, "OfferToReceiveVideo", receives(local, "video", video));
        Map<String, String> plan = new LinkedHashMap<>();
        if (local != null) {
            for (SessionDescription.Section s : local.sections) {
                plan.putIfAbsent(s.media, s.mid == null ? s.media : s.mid);
            }
        }
        if (audio || recvAudio) {
            plan.putIfAbsent("audio", "audio");
        }
        if (video || recvVideo) {
            plan.putIfAbsent("video", "video");
        }
        if (!mChannels.isEmpty()) {
            plan.putIfAbsent("application", "data");
        }
        StringBuilder body = new StringBuilder();
        boolean rtpData = mConfig.enableRtpDataChannel || "true".equals(mConstraints.find("RtpDataChannels"));
        for (Map.Entry<String, String> m : plan.entrySet()) {
            String media = m.getKey();
            boolean recv = media.equals("audio") ? recvAudio : media.equals("video") ? recvVideo : true;
            boolean sctp = media.equals("application") && !rtpData;
            // Each section lists only Opus, VP8 with RTX payload 97, or the data format, where the
            // SDK offers every codec its encoder and decoder factories support.
            media(body, media, m.getValue(), sctp ? "UDP/DTLS/SCTP" : "UDP/TLS/RTP/SAVPF", hasSender(media),
                    recv, ufrag, pwd, "actpass", media.equals("audio") ? "111" : media.equals("video") ? "96"
                            : rtpData ? "109" : "webrtc-datachannel", "97");
        }
        return header(plan.values()) + body;
    }

    private String writeAnswer() {
        SessionDescription.Parsed remote = mRemote;
        String ufrag = mUfrag;
        String pwd = mPwd;
        if (mPrevRemoteUfrag != null && !mPrevRemoteUfrag.equals(remote.ufrag)) {
            ufrag = freshUfrag();
            pwd = token(24);
        }
        StringBuilder body = new StringBuilder();
        List<String> mids = new ArrayList<>();
        for (SessionDescription.Section s : remote.sections) {
            String mid = s.mid == null ? s.media : s.mid;
            String pt = null;
            String rtx = null;
            if (s.media.equals("audio")) {
                pt = s.payload("opus");
            } else if (s.media.equals("video")) {
                pt = s.payload("VP8");
                for (String f : s.fmts) {
                    if (pt != null && ("apt=" + pt).equals(s.fmtp.get(f)) && f.equals(s.payload("rtx"))) {
                        rtx = f;
                    }
                }
            } else if (s.media.equals("application")) {
                pt = s.proto.contains("SCTP") ? "webrtc-datachannel" : s.payload("google-data");
            }
            // A section that offers neither Opus nor VP8, or a data section with no usable format,
            // is rejected with port 0; the SDK would answer with any codec both sides share.
            if (s.rejected() || pt == null) {
                body.append("m=").append(s.media).append(" 0 ").append(s.proto).append(' ')
                        .append(String.join(" ", s.fmts)).append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\n");
                continue;
            }
            mids.add(mid);
            media(body, s.media, mid, s.proto, s.receives() && hasSender(s.media), s.sends(), ufrag, pwd, "active", pt, rtx);
        }
        return header(mids) + body;
    }

    private String header(Iterable<String> mids) {
        Set<String> streams = new LinkedHashSet<>();
        for (RtpSender sender : mSenders) {
            streams.add(sender.mStreamId);
        }
        return "v=0\r\no=- " + mSessionId + " " + (++mSdpVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n"
                + "a=msid-semantic: WMS" + (streams.isEmpty() ? "" : " " + String.join(" ", streams)) + "\r\n";
    }

    /** One m-section: transport lines, codecs, then this side's SSRCs when it sends. */
    private void media(StringBuilder sb, String media, String mid, String proto, boolean send, boolean recv,
                       String ufrag, String pwd, String setup, String pt, String rtx) {
        boolean sctp = proto.contains("SCTP");
        boolean video = media.equals("video");
        String fmts = video && rtx != null ? pt + " " + rtx : pt;
        sb.append("m=").append(media).append(" 9 ").append(proto).append(' ').append(fmts).append("\r\n");
        sb.append("c=IN IP4 0.0.0.0\r\n");
        if (!sctp) {
            sb.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
        }
        // No a=fingerprint line is ever written; when encryption is on, the SDK's descriptions
        // carry a DTLS fingerprint for each section.
        sb.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
        sb.append("a=ice-options:trickle\r\n");
        sb.append("a=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\n");
        if (sctp) {
            sb.append("a=sctp-port:5000\r\n");
            return;
        }
        if (media.equals("application")) {
            send = true;
            recv = true;
        }
        sb.append(send && recv ? "a=sendrecv" : send ? "a=sendonly" : recv ? "a=recvonly" : "a=inactive");
        sb.append("\r\na=rtcp-mux\r\n");
        if (media.equals("audio")) {
            sb.append("a=rtpmap:").append(pt).append(" opus/48000/2\r\n");
            sb.append("a=rtcp-fb:").append(pt).append(" nack\r\n");
            sb.append("a=fmtp:").append(pt).append(" minptime=10;useinbandfec=1\r\n");
        } else if (video) {
            sb.append("a=rtcp-rsize\r\na=rtpmap:").append(pt).append(" VP8/90000\r\n");
            for (String fb : new String[] {"goog-remb", "ccm fir", "nack", "nack pli"}) {
                sb.append("a=rtcp-fb:").append(pt).append(' ').append(fb).append("\r\n");
            }
            if (rtx != null) {
                sb.append("a=rtpmap:").append(rtx).append(" rtx/90000\r\na=fmtp:").append(rtx).append(" apt=")
                        .append(pt).append("\r\n");
            }
        } else {
            sb.append("a=rtpmap:").append(pt).append(" google-data/90000\r\n");
            return;
        }
        for (RtpSender sender : mSenders) {
            if (!send || !sender.mKind.equals(media)) {
                continue;
            }
            boolean fid = video && rtx != null;
            if (fid) {
                sb.append("a=ssrc-group:FID ").append(sender.mSsrc).append(' ').append(sender.mRtxSsrc).append("\r\n");
            }
            for (long ssrc : fid ? new long[] {sender.mSsrc, sender.mRtxSsrc} : new long[] {sender.mSsrc}) {
                String a = "a=ssrc:" + ssrc;
                sb.append(a).append(" cname:").append(mCname).append("\r\n");
                sb.append(a).append(" msid:").append(sender.mStreamId).append(' ').append(sender.id()).append("\r\n");
                sb.append(a).append(" mslabel:").append(sender.mStreamId).append("\r\n");
                sb.append(a).append(" label:").append(sender.id()).append("\r\n");
            }
        }
    }

    private boolean hasSender(String kind) {
        for (RtpSender sender : mSenders) {
            if (sender.mKind.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    private static boolean flag(MediaConstraints c, String key, boolean absent) {
        String v = c.find(key);
        return v == null ? absent : v.equalsIgnoreCase("true");
    }

    private static boolean receives(SessionDescription.Parsed p, String media, boolean absent) {
        SessionDescription.Section s = p == null ? null : p.section(media);
        return s == null ? absent : s.receives();
    }

    private static boolean hasData(SessionDescription.Parsed p) {
        return p != null && p.section("application") != null;
    }

    private static String token(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    private static String freshUfrag() {
        synchronized (LOCK) {
            String ufrag;
            do {
                ufrag = token(4);
            } while (sByUfrag.containsKey(ufrag));
            return ufrag;
        }
    }

    private long newSsrc() {
        long ssrc;
        boolean used;
        do {
            ssrc = RANDOM.nextInt() & 0xFFFFFFFFL;
            used = ssrc == 0;
            for (RtpSender sender : mSenders) {
                used |= sender.mSsrc == ssrc || sender.mRtxSsrc == ssrc;
            }
        } while (used);
        return ssrc;
    }

    // ---- ICE: pairing

    /** With both descriptions: pair with the connection whose descriptions mirror ours, else check. */
    private void checkIce() {
        SessionDescription.Parsed local = mLocal;
        SessionDescription.Parsed remote = mRemote;
        if (mClosed || local == null || remote == null) {
            return;
        }
        PeerConnection peer;
        PeerConnection old = null;
        boolean fresh = false;
        synchronized (LOCK) {
            // Pairing uses ICE credentials alone: the other connection in this process must have a
            // local ufrag and pwd equal to our remote ones, and the reverse. Candidates play no
            // part, unlike the SDK, which connects only through connectivity checks between
            // exchanged candidates.
            peer = sByUfrag.get(remote.ufrag);
            if (peer == null || peer == this || peer.mClosed || peer.mLocal == null || peer.mRemote == null
                    || !remote.pwd.equals(peer.mLocal.pwd) || !local.ufrag.equals(peer.mRemote.ufrag)
                    || !local.pwd.equals(peer.mRemote.pwd)) {
                peer = null;
            } else if (mPeer != peer) {
                old = mPeer;
                if (old != null && old.mPeer == this) {
                    old.mPeer = null;
                }
                mPeer = peer;
                peer.mPeer = this;
                fresh = true;
            }
        }
        if (peer == null) {
            if (mPeer == null && mIce != IceConnectionState.CHECKING) {
                setIce(IceConnectionState.CHECKING);
                failLater(CHECKING_TIMEOUT_MS);
            }
        } else if (fresh) {
            connected();
            PeerConnection p = peer;
            p.post(p::connected);
            if (old != null) {
                old.post(old::peerLost);
            }
        } else {
            openChannels();
        }
    }

    private void connected() {
        if (mClosed || mPeer == null) {
            return;
        }
        if (mIceTimer != null) {
            mIceTimer.cancel(false);
            mIceTimer = null;
        }
        if (mIce != IceConnectionState.CONNECTED) {
            setIce(IceConnectionState.CHECKING);
            setIce(IceConnectionState.CONNECTED);
            mObserver.onIceConnectionReceivingChange(true);
        }
        if (mAudioTimer == null) {
            mAudioTimer = mExec.scheduleAtFixedRate(this::audioTick, 20, 20, TimeUnit.MILLISECONDS);
        }
        openChannels();
    }

    private void peerLost() {
        if (mClosed || mPeer != null) {
            return;
        }
        cancelTimers();
        if (mIce == IceConnectionState.CONNECTED || mIce == IceConnectionState.COMPLETED) {
            setIce(IceConnectionState.DISCONNECTED);
            mObserver.onIceConnectionReceivingChange(false);
        }
        failLater(DISCONNECTED_TIMEOUT_MS);
    }

    private void failLater(long ms) {
        if (mIceTimer != null) {
            mIceTimer.cancel(false);
        }
        mIceTimer = later(() -> {
            if (mPeer == null && !mClosed) {
                setIce(IceConnectionState.FAILED);
            }
        }, ms);
    }

    /** Links each unlinked channel with the peer's one of the same label, made there when missing. */
    private void openChannels() {
        synchronized (LOCK) {
            PeerConnection peer = mPeer;
            if (peer == null || !hasData(mLocal) || !hasData(mRemote) || !hasData(peer.mLocal)
                    || !hasData(peer.mRemote)) {
                return;
            }
            // Channels are linked in memory to the peer's; the SDK opens them over an SCTP
            // association, or RTP data, once DTLS is up.
            for (DataChannel channel : mChannels) {
                if (channel.mRemote != null || channel.mEnded) {
                    continue;
                }
                DataChannel other = null;
                for (DataChannel c : peer.mChannels) {
                    if (c.mRemote == null && !c.mEnded && c.label().equals(channel.label())) {
                        other = c;
                        break;
                    }
                }
                boolean made = other == null;
                if (made) {
                    other = new DataChannel(peer, channel.label(), channel.mInit);
                    peer.mChannels.add(other);
                }
                channel.mRemote = other;
                other.mRemote = channel;
                DataChannel o = other;
                post(() -> channel.setState(DataChannel.State.OPEN));
                peer.post(() -> {
                    o.setState(DataChannel.State.OPEN);
                    if (made) {
                        peer.mObserver.onDataChannel(o);
                    }
                });
            }
        }
    }

    // ---- media passing between paired connections

    /** From a sender's sink: each active layer is counted, the highest one reaches the peer's track. */
    void sendFrame(RtpSender sender, VideoFrame frame) {
        PeerConnection peer = mPeer;
        if (peer == null || !sender.mSending) {
            return;
        }
        List<RtpParameters.Encoding> encodings = sender.mEncodings;
        int top = -1;
        for (int i = 0; i < encodings.size(); i++) {
            top = encodings.get(i).active ? i : top;
        }
        int rotation = frame.getRotation();
        boolean upright = rotation % 180 == 0;
        int w = upright ? frame.getRotatedWidth() : frame.getRotatedHeight();
        int h = upright ? frame.getRotatedHeight() : frame.getRotatedWidth();
        for (int i = 0; i < encodings.size(); i++) {
            RtpParameters.Encoding e = encodings.get(i);
            Counter c = counter(mSent, e.ssrc);
            c.input(frame);
            if (!e.active) {
                continue;
            }
            // Nothing is encoded: the peer gets a new VideoFrame built only from the layer's size,
            // the rotation and the source timestamp, where the SDK sends encoded RTP for the
            // remote side to decode.
            double scale = e.scaleResolutionDownBy == null ? 1 : Math.max(1, e.scaleResolutionDownBy);
            VideoFrame out = new VideoFrame(Math.max(1, (int) Math.round(w / scale)),
                    Math.max(1, (int) Math.round(h / scale)), rotation, frame.getTimestampNs());
            // encoded size modelled as 0.1 bit per pixel, sent in packets of up to 1200 bytes
            int bytes = Math.max(50, w * h / (int) Math.round(80 * scale * scale));
            c.add(bytes, (bytes + 1199) / 1200, out);
            peer.receive(e.ssrc, bytes, (bytes + 1199) / 1200, out, i == top);
        }
    }

    private void receive(long ssrc, int bytes, int packets, VideoFrame frame, boolean deliver) {
        MediaStreamTrack track = mRemoteTracks.get(ssrc);
        if (track == null || mClosed) {
            return;
        }
        Counter c = counter(mReceived, ssrc);
        c.add(bytes, packets, frame);
        if (deliver && track instanceof VideoTrack) {
            post(() -> {
                long start = System.nanoTime();
                ((VideoTrack) track).onFrame(frame);
                c.decoded((System.nanoTime() - start) / 1_000_000L, track.enabled());
            });
        }
    }

    /** Every 20 ms while paired: one Opus packet per enabled, negotiated local audio track. */
    private void audioTick() {
        PeerConnection peer = mPeer;
        if (peer == null) {
            return;
        }
        // No audio is captured or encoded: each tick only adds one packet of the modelled size to
        // the counters on both sides, while the SDK sends Opus-encoded audio from its audio
        // device.
        int bytes = audioPacketBytes();
        for (RtpSender sender : mSenders) {
            MediaStreamTrack track = sender.track();
            if (!sender.mKind.equals("audio") || !sender.mSending || track == null || !track.enabled()
                    || track.state() != MediaStreamTrack.State.LIVE) {
                continue;
            }
            for (RtpParameters.Encoding e : sender.mEncodings) {
                if (e.active) {
                    counter(mSent, e.ssrc).add(bytes, 1, null);
                    peer.receive(e.ssrc, bytes, 1, null, false);
                }
            }
        }
    }

    /** 20 ms at the Opus maxaveragebitrate of the remote (else local) description, else 32 kbps. */
    private int audioPacketBytes() {
        for (SessionDescription.Parsed p : new SessionDescription.Parsed[] {mRemote, mLocal}) {
            SessionDescription.Section s = p == null ? null : p.section("audio");
            String pt = s == null ? null : s.payload("opus");
            Matcher m = MAX_AVERAGE_BITRATE.matcher(pt == null ? "" : s.fmtp.getOrDefault(pt, ""));
            if (m.find()) {
                return Math.max(1, (int) (Long.parseLong(m.group(1)) * 20 / 8000));
            }
        }
        return 32000 * 20 / 8000;
    }

    // ---- stats

    private static Counter counter(Map<Long, Counter> map, long ssrc) {
        return map.computeIfAbsent(ssrc, k -> new Counter());
    }

    private StatsReport[] reports(MediaStreamTrack track) {
        long now = System.currentTimeMillis();
        // Only one ssrc report per sending SSRC plus one VideoBwe report come back; the SDK's
        // legacy stats also report tracks, candidate pairs, transports and certificates.
        List<StatsReport> out = new ArrayList<>();
        long[] totals = new long[3]; // sent, video sent, received
        for (int pass = 0; pass < 2; pass++) {
            boolean send = pass == 0;
            SessionDescription.Parsed p = send ? mLocal : mRemote;
            for (SessionDescription.Section s : p == null ? new ArrayList<SessionDescription.Section>() : p.sections) {
                boolean video = s.media.equals("video");
                if (!s.sends() || !video && !s.media.equals("audio")) {
                    continue;
                }
                for (long ssrc : s.primaries()) {
                    String trackId = s.track(ssrc);
                    for (RtpSender sender : send ? mSenders : new ArrayList<RtpSender>()) {
                        if (sender.hasSsrc(ssrc) && sender.track() != null) {
                            trackId = sender.track().id();
                        }
                    }
                    Counter c = counter(send ? mSent : mReceived, ssrc);
                    List<StatsReport.Value> v = new ArrayList<>();
                    synchronized (c) {
                        totals[send ? 0 : 2] += c.bytes;
                        totals[1] += send && video ? c.bytes : 0;
                        if (track != null && !track.id().equals(trackId)) {
                            continue;
                        }
                        value(v, "ssrc", ssrc);
                        value(v, "mediaType", s.media);
                        value(v, "googTrackId", trackId);
                        value(v, "googCodecName", s.codec());
                        value(v, send ? "bytesSent" : "bytesReceived", c.bytes);
                        value(v, send ? "packetsSent" : "packetsReceived", c.packets);
                        if (video && send) {
                            value(v, "framesEncoded", c.frames);
                            value(v, "googFrameWidthSent", c.width);
                            value(v, "googFrameHeightSent", c.height);
                            value(v, "googFrameRateSent", Counter.rate(c.times, now));
                            value(v, "googFrameWidthInput", c.inWidth);
                            value(v, "googFrameHeightInput", c.inHeight);
                            value(v, "googFrameRateInput", Counter.rate(c.inTimes, now));
                        } else if (video) {
                            value(v, "framesDecoded", c.decoded);
                            value(v, "googFrameWidthReceived", c.width);
                            value(v, "googFrameHeightReceived", c.height);
                            value(v, "googFrameRateReceived", Counter.rate(c.times, now));
                            value(v, "googFrameRateDecoded", Counter.rate(c.decTimes, now));
                            value(v, "googFrameRateOutput", Counter.rate(c.outTimes, now));
                            value(v, "googDecodeMs", c.decodeMs);
                        }
                    }
                    out.add(new StatsReport("ssrc_" + ssrc + (send ? "_send" : "_recv"), "ssrc", now,
                            v.toArray(new StatsReport.Value[0])));
                }
            }
        }
        // The bandwidth values are the measured rate of bytes counted since the previous call (or
        // since construction), and retransmission is always 0; the SDK reports its congestion
        // controller's estimates.
        long ms = Math.max(1, now - mBweMs);
        long sendBps = (totals[0] - mBweSent) * 8000 / ms;
        long videoBps = (totals[1] - mBweVideo) * 8000 / ms;
        long receiveBps = (totals[2] - mBweReceived) * 8000 / ms;
        mBweMs = now;
        mBweSent = totals[0];
        mBweVideo = totals[1];
        mBweReceived = totals[2];
        List<StatsReport.Value> v = new ArrayList<>();
        value(v, "googAvailableSendBandwidth", sendBps);
        value(v, "googAvailableReceiveBandwidth", receiveBps);
        value(v, "googTargetEncBitrate", videoBps);
        value(v, "googActualEncBitrate", videoBps);
        value(v, "googTransmitBitrate", sendBps);
        value(v, "googRetransmitBitrate", 0);
        out.add(new StatsReport("bweforvideo", "VideoBwe", now, v.toArray(new StatsReport.Value[0])));
        return out.toArray(new StatsReport[0]);
    }

    private static void value(List<StatsReport.Value> values, String name, Object value) {
        values.add(new StatsReport.Value(name, String.valueOf(value)));
    }

    /** What passed through one SSRC; frame rates are counts over the last second. */
    private static final class Counter {
        long bytes;
        long packets;
        long frames;
        long decoded;
        long decodeMs;
        int width;
        int height;
        int inWidth;
        int inHeight;
        final ArrayDeque<Long> times = new ArrayDeque<>();
        final ArrayDeque<Long> inTimes = new ArrayDeque<>();
        final ArrayDeque<Long> decTimes = new ArrayDeque<>();
        final ArrayDeque<Long> outTimes = new ArrayDeque<>();

        synchronized void add(int b, int p, VideoFrame frame) {
            bytes += b;
            packets += p;
            if (frame != null) {
                frames++;
                width = frame.getRotatedWidth();
                height = frame.getRotatedHeight();
                stamp(times);
            }
        }

        synchronized void input(VideoFrame frame) {
            inWidth = frame.getRotatedWidth();
            inHeight = frame.getRotatedHeight();
            stamp(inTimes);
        }

        synchronized void decoded(long ms, boolean output) {
            decoded++;
            decodeMs = ms;
            stamp(decTimes);
            if (output) {
                stamp(outTimes);
            }
        }

        private static void stamp(ArrayDeque<Long> q) {
            long now = System.currentTimeMillis();
            q.addLast(now);
            rate(q, now);
        }

        static int rate(ArrayDeque<Long> q, long now) {
            while (!q.isEmpty() && q.peekFirst() <= now - 1000) {
                q.removeFirst();
            }
            return q.size();
        }
    }

    // ---- ICE: gathering

    private void startGathering(SessionDescription.Parsed p) {
        mGatheredUfrag = p.ufrag;
        int generation = ++mGathering;
        SessionDescription.Section first = null;
        for (SessionDescription.Section s : p.sections) {
            first = first == null && !s.rejected() ? s : first;
        }
        String mid = first.mid == null ? first.media : first.mid;
        int index = p.sections.indexOf(first);
        setGathering(IceGatheringState.GATHERING);
        Thread t = new Thread(() -> gather(generation, p.ufrag, mid, index), "pc-gathering");
        t.setDaemon(true);
        t.start();
    }

    /** Host candidates first, then one probe per STUN/TURN url, all in parallel. */
    private void gather(int generation, String ufrag, String mid, int index) {
        List<Object[]> networks = networks();
        for (Object[] n : networks) {
            InetAddress address = (InetAddress) n[0];
            try {
                // The socket only reserves the port named in the host candidate; nothing is ever
                // sent or received on it, unlike the SDK, whose candidates carry the connectivity
                // checks and media.
                DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0));
                mSockets.add(socket);
                if (mClosed) {
                    socket.close();
                    return;
                }
                emit(generation, mid, index, "host", address.getHostAddress().replaceAll("%.*", ""),
                        socket.getLocalPort(), null, 0, n, ufrag, "", 0);
            } catch (IOException e) {
                Logging.w(TAG, "no UDP socket on " + address + ": " + e);
            }
        }
        List<Thread> probes = new ArrayList<>();
        for (IceServer server : mConfig.iceServers == null ? new ArrayList<IceServer>() : mConfig.iceServers) {
            for (String url : server.urls) {
                Thread t = new Thread(() -> {
                    IceServerProbe.Result r = IceServerProbe.probe(url, server.username, server.password, PROBE_TIMEOUT_MS);
                    if (r == null) {
                        Logging.w(TAG, "no answer from " + url);
                        return;
                    }
                    Object[] n = network(r.localIp);
                    emit(generation, mid, index, r.type, r.ip, r.port, r.localIp, r.localPort, n, ufrag, url,
                            r.type.equals("relay") ? r.rttMs : 0);
                }, "pc-probe");
                t.setDaemon(true);
                t.start();
                probes.add(t);
            }
        }
        for (Thread t : probes) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        post(() -> {
            if (generation == mGathering && !mClosed
                    && mConfig.continualGatheringPolicy != ContinualGatheringPolicy.GATHER_CONTINUALLY) {
                setGathering(IceGatheringState.COMPLETE);
            }
        });
    }

    private void emit(int generation, String mid, int index, String type, String ip, int port, String raddr,
                      int rport, Object[] network, String ufrag, String url, int rtt) {
        int adapter = (Integer) network[1];
        int typePref = type.equals("host") ? 126 : type.equals("srflx") ? 100 : 2;
        long priority = ((long) typePref << 24) | ((long) localPreference(network) << 8) | 255;
        CRC32 crc = new CRC32();
        crc.update((type + ip + "udp" + url).getBytes(StandardCharsets.UTF_8));
        String line = "candidate:" + crc.getValue() + " 1 udp " + priority + " " + ip + " " + port + " typ " + type
                + (raddr == null ? "" : " raddr " + raddr + " rport " + rport) + " generation 0 ufrag " + ufrag
                + " network-id " + network[2] + " network-cost "
                + (adapter == WIFI ? 10 : adapter == CELLULAR ? 900 : adapter == ETHERNET || adapter == LOOPBACK ? 0 : 50);
        IceCandidate candidate = new IceCandidate(mid, index, line, rtt, adapter);
        post(() -> {
            if (generation == mGathering && !mClosed) {
                mObserver.onIceCandidate(candidate);
            }
        });
    }

    /** {address, adapter type bit, interface index} for each usable address, best last. */
    private List<Object[]> networks() {
        List<Object[]> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                int type = adapterType(ni);
                if (!ni.isUp() || (type & mIgnoreMask) != 0
                        || type == CELLULAR && mConfig.candidateNetworkPolicy == CandidateNetworkPolicy.LOW_COST) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLinkLocalAddress()) {
                        out.add(new Object[] {a, type, ni.getIndex()});
                    }
                }
            }
        } catch (IOException e) {
            Logging.w(TAG, "cannot list networks: " + e);
        }
        out.sort((a, b) -> localPreference(a) - localPreference(b));
        return out;
    }

    private static Object[] network(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            NetworkInterface ni = NetworkInterface.getByInetAddress(address);
            if (ni != null) {
                return new Object[] {address, adapterType(ni), ni.getIndex()};
            }
        } catch (IOException e) {
            // unknown network
        }
        return new Object[] {null, 0, 0};
    }

    private static int adapterType(NetworkInterface ni) throws IOException {
        String n = ni.getName();
        return ni.isLoopback() ? LOOPBACK : n.matches("wl.*") ? WIFI : n.matches("(rmnet|ccmni|pdp|wwan|v4-).*")
                ? CELLULAR : n.matches("(tun|tap|ppp|ipsec|utun).*") ? VPN : n.matches("(eth|en).*") ? ETHERNET : 0;
    }

    /** Adapter rank, then IPv4 before IPv6, then interface order. */
    private static int localPreference(Object[] network) {
        int type = (Integer) network[1];
        int rank = type == ETHERNET ? 5 : type == WIFI ? 4 : type == CELLULAR ? 3 : type == VPN ? 2 : type == 0 ? 1 : 0;
        return rank << 12 | (network[0] instanceof Inet4Address ? 0x800 : 0) | (0x7FF - Math.min(0x7FF, (Integer) network[2]));
    }
}
