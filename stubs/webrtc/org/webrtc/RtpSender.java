/*
 * Stand-in for the maker's WebRTC build (org.webrtc): sends one local track. Its SSRCs are made
 * with it; the encodings follow the SSRCs that the applied local description gives its track id
 * (one per layer of a SIM group, else one). A video sender's sink takes the track's frames to the
 * peer connection.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    private final PeerConnection mPc;
    private final String mId;
    final String mStreamId;
    final String mKind;
    final long mSsrc;
    final long mRtxSsrc;
    private volatile MediaStreamTrack mTrack;
    private boolean mOwnsTrack;
    volatile List<RtpParameters.Encoding> mEncodings = new ArrayList<>();
    volatile boolean mSending;
    final VideoSink mSink;

    RtpSender(PeerConnection pc, MediaStreamTrack track, String streamId, long ssrc, long rtxSsrc) {
        mPc = pc;
        mId = track.id();
        mKind = track.kind();
        mStreamId = streamId;
        mSsrc = ssrc;
        mRtxSsrc = rtxSsrc;
        mSink = frame -> mPc.sendFrame(this, frame);
        mEncodings.add(new RtpParameters.Encoding(ssrc, null));
        setTrack(track, false);
    }

    /** The id of the track the sender was made for; the SDP's msid keeps it after setTrack. */
    public String id() {
        return mId;
    }

    public MediaStreamTrack track() {
        return mTrack;
    }

    public synchronized boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && !track.kind().equals(mKind)) {
            return false;
        }
        MediaStreamTrack old = mTrack;
        if (old instanceof VideoTrack) {
            ((VideoTrack) old).removeSink(mSink);
        }
        // Skips disposing when the same track is set again; the library's setTrack disposes an
        // owned cached track whenever the swap succeeds, even if it is the same object.
        if (mOwnsTrack && old != null && old != track) {
            old.dispose();
        }
        mTrack = track;
        mOwnsTrack = takeOwnership;
        if (track instanceof VideoTrack) {
            ((VideoTrack) track).addSink(mSink);
        }
        return true;
    }

    public synchronized RtpParameters getParameters() {
        RtpParameters parameters = new RtpParameters();
        for (RtpParameters.Encoding e : mEncodings) {
            parameters.encodings.add(new RtpParameters.Encoding(e.ssrc, e));
        }
        return parameters;
    }

    /** False when the encodings are missing or their count differs from the sender's. */
    public synchronized boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != mEncodings.size()) {
            return false;
        }
        List<RtpParameters.Encoding> next = new ArrayList<>();
        for (int i = 0; i < mEncodings.size(); i++) {
            next.add(new RtpParameters.Encoding(mEncodings.get(i).ssrc, parameters.encodings.get(i)));
        }
        mEncodings = next;
        return true;
    }

    /** Takes the layer SSRCs of an applied local description; flags set before stay by index. */
    synchronized void refresh(List<Long> layers, boolean sending) {
        mSending = sending && !layers.isEmpty();
        List<Long> old = new ArrayList<>();
        for (RtpParameters.Encoding e : mEncodings) {
            old.add(e.ssrc);
        }
        if (layers.isEmpty() || layers.equals(old)) {
            return;
        }
        List<RtpParameters.Encoding> next = new ArrayList<>();
        int n = layers.size();
        for (int i = 0; i < n; i++) {
            RtpParameters.Encoding e = new RtpParameters.Encoding(layers.get(i), null);
            e.active = i >= mEncodings.size() || mEncodings.get(i).active;
            e.scaleResolutionDownBy = n > 1 ? (double) (1 << (n - 1 - i)) : null;
            next.add(e);
        }
        mEncodings = next;
    }

    boolean hasSsrc(long ssrc) {
        if (ssrc == mSsrc || ssrc == mRtxSsrc) {
            return true;
        }
        for (RtpParameters.Encoding e : mEncodings) {
            if (e.ssrc != null && e.ssrc == ssrc) {
                return true;
            }
        }
        return false;
    }

    /** Stops taking the track's frames (the stream was removed); the track stays. */
    synchronized void detach() {
        if (mTrack instanceof VideoTrack) {
            ((VideoTrack) mTrack).removeSink(mSink);
        }
        mSending = false;
    }

    synchronized void release() {
        setTrack(null, false);
    }
}
