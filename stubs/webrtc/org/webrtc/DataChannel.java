/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a data channel. It opens when its peer
 * connection is paired with a peer holding a channel of the same label (made there, or announced
 * there through onDataChannel), and send() hands a copy of the bytes to that channel's observer.
 * Callbacks come on the owning peer connection's thread.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final PeerConnection mPc;
    private final String mLabel;
    final Init mInit;
    private volatile State mState = State.CONNECTING;
    private volatile Observer mObserver;
    /** The peer's channel of the same label while paired; closed once close() ran. Under LOCK. */
    DataChannel mRemote;
    boolean mEnded;

    DataChannel(PeerConnection pc, String label, Init init) {
        mPc = pc;
        mLabel = label;
        mInit = init == null ? new Init() : init;
    }

    public void registerObserver(Observer observer) {
        mObserver = observer;
    }

    public String label() {
        return mLabel;
    }

    public State state() {
        return mState;
    }

    /** False unless open; otherwise the peer's channel gets a copy of the remaining bytes. */
    public boolean send(Buffer buffer) {
        DataChannel remote;
        synchronized (PeerConnection.LOCK) {
            remote = mRemote;
        }
        if (mState != State.OPEN || remote == null || buffer == null) {
            return false;
        }
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        boolean binary = buffer.binary;
        // send hands the bytes over at once, so onBufferedAmountChange is never called here, while
        // the library reports changes of the channel's buffered amount through it.
        remote.mPc.post(() -> {
            Observer observer = remote.mObserver;
            if (remote.mState == State.OPEN && observer != null) {
                observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
            }
        });
        return true;
    }

    /** Closes this channel and the peer's one. */
    public void close() {
        DataChannel remote;
        synchronized (PeerConnection.LOCK) {
            remote = mRemote;
            mRemote = null;
            mEnded = true;
            if (remote != null) {
                remote.mRemote = null;
                remote.mEnded = true;
            }
        }
        mPc.post(() -> setState(State.CLOSING));
        mPc.post(() -> setState(State.CLOSED));
        if (remote != null) {
            remote.mPc.post(() -> remote.setState(State.CLOSED));
        }
    }

    public void dispose() {
        mObserver = null;
        close();
        mPc.mChannels.remove(this);
    }

    /** On the owning peer connection's thread. */
    void setState(State state) {
        if (mState == state || mState == State.CLOSED || state == State.CLOSING && mState != State.OPEN) {
            return;
        }
        mState = state;
        Observer observer = mObserver;
        if (observer != null) {
            observer.onStateChange();
        }
    }
}
