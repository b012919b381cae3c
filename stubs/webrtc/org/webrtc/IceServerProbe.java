/*
 * Part of the plain stand-in for the maker's WebRTC build (org.webrtc): the network side of ICE
 * gathering. Own code, written from RFC 5389 (STUN) and RFC 5766 (TURN). Asks one STUN or TURN
 * server over UDP for the address that becomes an srflx or relay candidate.
 */
package org.webrtc;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class IceServerProbe {
    private static final int MAGIC = 0x2112A442;
    private static final int BINDING = 0x0001, ALLOCATE = 0x0003, REFRESH = 0x0004;
    private static final int SUCCESS = 0x0100, ERROR = 0x0110;
    private static final int USERNAME = 0x0006, INTEGRITY = 0x0008, ERROR_CODE = 0x0009,
            LIFETIME = 0x000D, REALM = 0x0014, NONCE = 0x0015, XOR_RELAYED = 0x0016, TRANSPORT = 0x0019,
            XOR_MAPPED = 0x0020;
    /** scheme, host (IPv6 in brackets), optional port, optional query. */
    private static final Pattern URL =
            Pattern.compile("(?i)(stun|turn):(?://)?(\\[[^\\]]+\\]|[^:?\\[]+)(?::(\\d+))?(\\?.*)?");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Result {
        final String type; // "srflx" or "relay"
        final String ip;
        final int port;
        final int rttMs;
        final String localIp;
        final int localPort;

        Result(String type, String ip, int port, int rttMs, String localIp, int localPort) {
            this.type = type;
            this.ip = ip;
            this.port = port;
            this.rttMs = rttMs;
            this.localIp = localIp;
            this.localPort = localPort;
        }
    }

    private static final class Answer {
        final int mType;
        final Map<Integer, byte[]> mAttrs;
        final int mRttMs;

        Answer(int type, Map<Integer, byte[]> attrs, int rttMs) {
            mType = type;
            mAttrs = attrs;
            mRttMs = rttMs;
        }

        int errorCode() {
            byte[] v = mAttrs.get(ERROR_CODE);
            return v == null || v.length < 4 ? 0 : (v[2] & 7) * 100 + (v[3] & 0xff);
        }
    }

    /**
     * stun:host[:port] gives an srflx result, turn:host[:port][?transport=udp] a relay result;
     * null if the server does not answer within timeoutMs or refuses, or for other urls (turns:,
     * tcp). Never throws.
     */
    static Result probe(String url, String username, String password, int timeoutMs) {
        try {
            Matcher m = URL.matcher(url);
            String query = m.matches() && m.group(4) != null ? m.group(4).toLowerCase(Locale.ROOT) : "";
            // Only UDP is tried here, so turns: and TCP urls give no candidate, while the
            // library's ICE also gathers relay candidates over TURN with TCP and TLS.
            if (!m.matches() || query.contains("transport=") && !query.contains("transport=udp")) {
                return null;
            }
            boolean turn = m.group(1).equalsIgnoreCase("turn");
            String host = m.group(2).replaceAll("[\\[\\]]", "");
            int port = m.group(3) == null ? 3478 : Integer.parseInt(m.group(3));
            long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
                return turn ? allocate(socket, username, password, deadline, timeoutMs)
                        : bind(socket, deadline);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static Result bind(DatagramSocket socket, long deadline) throws Exception {
        byte[] tx = txId();
        Answer a = exchange(socket, message(BINDING, tx, new byte[0], null), tx, deadline);
        if (a == null || a.mType != (BINDING | SUCCESS)) {
            return null;
        }
        InetSocketAddress mapped = address(a.mAttrs.get(XOR_MAPPED), tx);
        return mapped == null ? null : result("srflx", mapped, a.mRttMs, socket);
    }

    private static Result allocate(DatagramSocket socket, String username, String password, long deadline,
                                   int timeoutMs) throws Exception {
        byte[] transport = attr(TRANSPORT, new byte[] {17, 0, 0, 0});
        byte[] tx = txId();
        Answer a = exchange(socket, message(ALLOCATE, tx, transport, null), tx, deadline);
        byte[] key = null;
        byte[] user = (username == null ? "" : username).getBytes(StandardCharsets.UTF_8);
        byte[] auth = null;
        if (a != null && a.mType == (ALLOCATE | ERROR) && a.errorCode() == 401) {
            byte[] realm = a.mAttrs.get(REALM);
            byte[] nonce = a.mAttrs.get(NONCE);
            if (realm == null || nonce == null) {
                return null;
            }
            String secret = (username == null ? "" : username) + ":"
                    + new String(realm, StandardCharsets.UTF_8) + ":" + (password == null ? "" : password);
            key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
            auth = concat(attr(USERNAME, user), attr(REALM, realm), attr(NONCE, nonce));
            tx = txId();
            a = exchange(socket, message(ALLOCATE, tx, concat(transport, auth), key), tx, deadline);
        }
        if (a == null || a.mType != (ALLOCATE | SUCCESS)) {
            return null;
        }
        InetSocketAddress relayed = address(a.mAttrs.get(XOR_RELAYED), tx);
        if (relayed == null) {
            return null;
        }
        Result result = result("relay", relayed, a.mRttMs, socket);
        // The allocation is freed as soon as its address is read, so the relay candidate has no
        // live allocation behind it, unlike the library, which keeps and refreshes its TURN
        // allocations while they are in use.
        release(socket, auth, key, Math.min(timeoutMs, 1000));
        return result;
    }

    /** Refresh with LIFETIME 0, which frees the allocation at once. */
    private static void release(DatagramSocket socket, byte[] auth, byte[] key, int waitMs) {
        try {
            byte[] lifetime = attr(LIFETIME, new byte[4]);
            byte[] tx = txId();
            byte[] body = auth == null ? lifetime : concat(lifetime, auth);
            exchange(socket, message(REFRESH, tx, body, key), tx, System.nanoTime() + waitMs * 1_000_000L);
        } catch (Exception ignored) {
            // the allocation then expires on the server
        }
    }

    /** Sends with retransmission (RTO 500 ms, doubling) until a matching answer or the deadline. */
    private static Answer exchange(DatagramSocket socket, byte[] msg, byte[] tx, long deadline)
            throws Exception {
        byte[] buf = new byte[2048];
        long sentAt = 0;
        long nextSend = System.nanoTime();
        long rto = 500_000_000L;
        while (true) {
            long now = System.nanoTime();
            if (now >= deadline) {
                return null;
            }
            if (now >= nextSend) {
                socket.send(new DatagramPacket(msg, msg.length));
                sentAt = now;
                nextSend = now + rto;
                rto *= 2;
            }
            socket.setSoTimeout((int) Math.max(1, (Math.min(deadline, nextSend) - now) / 1_000_000L));
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            Answer a = parse(buf, packet.getLength(), tx, (System.nanoTime() - sentAt) / 1_000_000L);
            if (a != null) {
                return a;
            }
        }
    }

    private static Answer parse(byte[] b, int n, byte[] tx, long rttMs) {
        ByteBuffer bb = ByteBuffer.wrap(b, 0, n);
        if (n < 20 || bb.getInt(4) != MAGIC || !Arrays.equals(Arrays.copyOfRange(b, 8, 20), tx)) {
            return null;
        }
        int end = Math.min(n, 20 + (bb.getShort(2) & 0xffff));
        Map<Integer, byte[]> attrs = new HashMap<>();
        for (int pos = 20; pos + 4 <= end; ) {
            int type = bb.getShort(pos) & 0xffff;
            int len = bb.getShort(pos + 2) & 0xffff;
            if (pos + 4 + len > end) {
                break;
            }
            attrs.putIfAbsent(type, Arrays.copyOfRange(b, pos + 4, pos + 4 + len));
            pos += 4 + pad(len);
        }
        return new Answer(bb.getShort(0) & 0xffff, attrs, (int) rttMs);
    }

    /** An XOR-MAPPED-ADDRESS style value, unmasked with the magic cookie and transaction id. */
    private static InetSocketAddress address(byte[] v, byte[] tx) throws Exception {
        int len = v == null || v.length < 8 ? 0 : v[1] == 1 ? 4 : v[1] == 2 ? 16 : 0;
        if (len == 0 || v.length < 4 + len) {
            return null;
        }
        int port = ((v[2] & 0xff) << 8) | (v[3] & 0xff);
        byte[] addr = Arrays.copyOfRange(v, 4, 4 + len);
        port ^= MAGIC >>> 16;
        byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC).put(tx).array();
        for (int i = 0; i < len; i++) {
            addr[i] ^= mask[i];
        }
        return new InetSocketAddress(InetAddress.getByAddress(addr), port);
    }

    private static Result result(String type, InetSocketAddress addr, int rttMs, DatagramSocket socket) {
        return new Result(type, addr.getAddress().getHostAddress(), addr.getPort(), Math.max(0, rttMs),
                socket.getLocalAddress().getHostAddress(), socket.getLocalPort());
    }

    /** Header + body, plus MESSAGE-INTEGRITY (HMAC-SHA1 over all before it) when key is set. */
    private static byte[] message(int type, byte[] tx, byte[] body, byte[] key) throws Exception {
        int len = body.length + (key == null ? 0 : 24);
        ByteBuffer bb = ByteBuffer.allocate(20 + len);
        bb.putShort((short) type).putShort((short) len).putInt(MAGIC).put(tx).put(body);
        if (key != null) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            mac.update(bb.array(), 0, 20 + body.length);
            bb.putShort((short) INTEGRITY).putShort((short) 20).put(mac.doFinal());
        }
        return bb.array();
    }

    private static byte[] attr(int type, byte[] value) {
        return ByteBuffer.allocate(4 + pad(value.length)).putShort((short) type)
                .putShort((short) value.length).put(value).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static int pad(int len) {
        return (len + 3) & ~3;
    }

    private static byte[] txId() {
        byte[] tx = new byte[12];
        RANDOM.nextBytes(tx);
        return tx;
    }
}
