/*
 * Runs whole stream flows between clients joined through ConnectionTestBase and its signaling
 * server. The tests check the SDK's stream events, what the server records, and the frames and
 * mirror flags that reach RecordingView instances. They cover a remote stream's life from
 * announcement to unsubscribe, a subscribe made before any local SDP, the subscribe limit,
 * mirroring of the local view, and how the stop methods detach and release views.
 */
package com.obravex.mediasdk.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.connection.AMRTCMediaConnectionEvent;
import com.obravex.mediasdk.connection.AMRTCMediaStreamEvent;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMRTCMediaStreamTest extends ConnectionTestBase {

    @Test
    public void remoteStreamIsAddedSubscribedPlayedRemovedAndUnsubscribed() {
        Events a = join("a");
        Events b = join("b");
        AMRTCMediaStream published = publish(a, "s1");

        // b learns of s1 from the server's newStream info and gets it as a remote stream.
        AMRTCMediaStream remote = b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded);
        assertEquals("s1", remote.getStreamId());
        // Waits for b's negotiation to succeed before subscribing, so the subscribe has a session
        // to renegotiate.
        b.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        b.connection.subscribeStream(remote);
        assertSame(remote, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed));
        RecordingView view = view();
        remote.playWithView(view);
        // Three frames prove that media actually flows to the view.
        view.awaitFrames(3);
        // mirrors records every mirror setting the view received: a remote stream got exactly one,
        // unmirrored.
        assertEquals(List.of(false), view.mirrors);

        a.connection.unPublishStream(published);
        assertSame(remote, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamRemoved));
        b.connection.unsubscribeStream(remote);
        assertSame(remote, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamUnSubscribed));
        // After unsubscribe, the server sends b no stream at all.
        assertTrue(mServer.subscriptions("b").isEmpty());
        // Release comes later than the event, so the test polls for it.
        await("view released", view::isReleased);
    }

    @Test
    public void subscribeBeforeTheFirstLocalSdpWaitsForNegotiation() {
        publish(join("a"), "s1");
        // Without a data channel, b makes no offer until it publishes.
        Events b = join("b", config().dataChannelFlag(false));
        AMRTCMediaStream remote = b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded);
        // No invite has been sent yet, so b has no local SDP when it subscribes.
        assertTrue(mServer.requests("b", "invite").isEmpty());

        // The subscribe is made first. b's own publish then brings its first offer, and only after
        // that is the subscription completed.
        b.connection.subscribeStream(remote);
        publish(b, "s2");

        assertSame(remote, b.await(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamSubscribed));
        RecordingView view = view();
        remote.playWithView(view);
        view.awaitFrames(3);
    }

    @Test
    public void subscribeLimitAnnouncesOnlyTheSubscribeIds() {
        publish(join("a"), "s1");
        publish(join("c"), "s2");
        // Both streams must be published before b joins, so that b's join announces them together.
        await("both published", () -> mServer.streams().size() == 2);

        // The limit is on and only s2 is in subscribeIds, so s1 must not be announced to b.
        Events b = join("b", config().enableSubscribeLimit(true).subscribeIds(List.of("s2")));
        // Both streams come in one newStream info, answered once handled.
        await("newStream handled", () -> mServer.responses("b").stream()
                .anyMatch(r -> "newStream".equals(r.getJSONObject("body").getString("type"))));
        // Exactly one stream event reached b, an Added one for s2.
        assertEquals(List.of(AMRTCMediaStreamEvent.AMRTCMediaConnectionEventRemoteStreamAdded), b.streamEvents);
        assertEquals("s2", b.streams.get(0).getStreamId());
    }

    @Test
    public void localViewIsMirroredForTheFrontCameraOnly() {
        Events a = join("a");
        AMRTCMediaStream stream = publish(a, "s1");
        RecordingView front = view();
        stream.playWithView(front);
        // The local view starts mirrored because the front camera is capturing.
        assertEquals(Boolean.TRUE, front.mirror());
        front.awaitFrames(3);

        List<Integer> switched = new CopyOnWriteArrayList<>();
        // Switches to camera index 0; the callback records the index, so the wait ends once it has
        // run.
        a.connection.changeVideoInputDevice(0, (ok, index, error) -> switched.add(index));
        await("switch to the back camera", () -> !switched.isEmpty());
        // Re-applies the mirror flag to views already attached, which turns the front view's flag
        // to false.
        stream.checkLocalStreamRender(mContext);
        assertEquals(Boolean.FALSE, front.mirror());
        RecordingView back = view();
        stream.playWithView(back);
        // A view attached after the switch only ever receives false.
        assertEquals(List.of(false), back.mirrors);
    }

    @Test
    public void stopPlayWithViewDetachesAndStopPlayReleasesAutoReleaseViews() {
        AMRTCMediaStream stream = publish(join("a"), "s1");
        RecordingView stopped = view();
        RecordingView kept = view();
        // kept opts out of auto-release, so stopPlay must leave it unreleased.
        kept.setAutoRelease(false);
        RecordingView released = view();
        stream.playWithView(stopped);
        stream.playWithView(kept);
        stream.playWithView(released);
        stopped.awaitFrames(3);

        stream.stopPlayWithView(stopped);
        assertNoMoreFrames(kept, stopped);
        // stopPlayWithView detaches the view but does not release it.
        assertFalse(stopped.isReleased());

        // stopPlay releases the views whose auto-release is on and leaves kept alone.
        stream.stopPlay();
        assertTrue(released.isReleased());
        assertFalse(kept.isReleased());
        RecordingView probe = view();
        stream.playWithView(probe);
        assertNoMoreFrames(probe, kept, released);
    }

    @Test
    public void stopAllPlayViewDetachesAndReleasesViews() {
        AMRTCMediaStream stream = publish(join("a"), "s1");
        RecordingView view = view();
        stream.playWithView(view);
        view.awaitFrames(3);

        // Unlike stopPlayWithView, this releases the view as well as detaching it.
        stream.stopAllPlayView();

        assertTrue(view.isReleased());
        RecordingView probe = view();
        stream.playWithView(probe);
        assertNoMoreFrames(probe, view);
    }
}
