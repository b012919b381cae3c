/*
 * Tests what disconnect does to a running media connection and to a WebSocket transport the app
 * hands in. The first test publishes a stream, disconnects, then checks from the server and the
 * connection that the call was hung up once, the socket closed, the camera stopped and stats
 * stopped succeeding. The second builds the transport itself and passes it to the connection. It
 * checks that the connection's disconnect leaves that transport registered and delivering app
 * messages, and that the transport reconnects on its own after a drop. It also checks that the
 * transport stops sending and frees its pool threads only once the app disconnects it.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;
import com.obravex.mediasdk.transport.AMRTCMediaTransportAppCallback;
import com.obravex.mediasdk.transport.AMRTCMediaTransportState;
import com.obravex.mediasdk.transport.websocket.AMRTCMediaTransportWebSocket;

import org.junit.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class AMRTCMediaConnectionDisconnectTest extends ConnectionTestBase {

    @Test
    public void disconnectHangsUpThenTearsDown() {
        Events a = join("m1");
        publish(a, "s1");
        // Negotiation and the camera are awaited first, so disconnect has both a session to hang
        // up and a capturer to stop.
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        await("camera", () -> a.connection.isCameraOpen());

        a.connection.disconnect();

        await("socket closed", () -> !mServer.isOnline("m1"));
        // Exactly one hangup is expected, so tearing down must not send a second one.
        assertEquals(1, mServer.requests("m1", "hangup").size());
        await("camera stopped", () -> !a.connection.isCameraOpen());
        AtomicReference<Boolean> stats = new AtomicReference<>();
        // A stats request after teardown still calls back, with success false, rather than never;
        // the await on the next line would time out otherwise.
        a.connection.getInstantStatusForMedia((success, reports) -> stats.set(success));
        await("stats", () -> stats.get() != null);
        assertFalse(stats.get());
    }

    @Test
    public void appTransportOutlivesTheConnection() throws Exception {
        // Snapshot of live threads, so that at the end only threads started during the test are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        JSONObject param = param("m1", true);
        AMRTCMediaTransportWebSocket transport = new AMRTCMediaTransportWebSocket(
                JSON.parseObject(param.getJSONObject("rtcWsRegInfo").toJSONString()), "app", null);
        List<Object> appMessages = new CopyOnWriteArrayList<>();
        transport.setMediaTransportAppCallback(new AMRTCMediaTransportAppCallback() {
            @Override
            public void OnReceiveAppMessage(JSON message) {
                appMessages.add(message);
            }

            @Override
            public void onConnectState(AMRTCMediaTransportState state) {
            }

            @Override
            public void onRegisterFailed(JSONObject jsonObject) {
            }

            @Override
            public void onReconnectedFailed() {
            }
        });
        Events a = new Events();
        // Passing the transport in means the connection uses it but, as the rest of the test
        // requires, does not own its lifetime.
        a.connection = new AMRTCMediaConnection(a, param, config().build(), transport);
        try {
            a.connection.connect();
            a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
            JSONObject message = new JSONObject();
            message.put("app", "before");
            mServer.sendRaw("m1", message);
            await("app message", () -> appMessages.size() == 1);

            a.connection.disconnect();
            await("hangup", () -> mServer.requests("m1", "hangup").size() == 1);
            // The half-second pause gives any close sent during teardown time to reach the server
            // before the online check.
            Thread.sleep(500);
            assertTrue(mServer.isOnline("m1"));
            assertEquals(AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered, transport.getCurrentTransportState());
            message.put("app", "after");
            mServer.sendRaw("m1", message);
            await("app message after disconnect", () -> appMessages.size() == 2);
            assertEquals("after", ((JSONObject) appMessages.get(1)).getString("app"));
            // The app message arrives as the server sent it, with no topic field added on the way.
            assertNull(((JSONObject) appMessages.get(1)).getString("topic"));

            // No longer tied to the disconnected signaling, the app's transport reconnects.
            mServer.dropClient("m1");
            await("dropped", () -> !mServer.isOnline("m1"));
            await("reconnected", () -> mServer.isOnline("m1") && transport.getCurrentTransportState()
                    == AMRTCMediaTransportState.kAMRTCMediaTransportStateRegistered);

            // Once the app disconnects it, the transport sends nothing and keeps no thread.
            transport.disconnect();
            // Sending after disconnect must not reopen the socket, or the Close state asserted
            // next would change.
            transport.sendMsg("{}", "");
            assertEquals(AMRTCMediaTransportState.kAMRTCMediaTransportStateClose, transport.getCurrentTransportState());
            // Executors' default thread factory names its threads "pool-…", so an empty result
            // means the transport's executor threads have all ended.
            await("pool threads ended", () -> threadsStartedSince(before, "pool-").isEmpty());
        } finally {
            // Disconnecting again in finally keeps a failed assertion from leaving a live socket
            // behind; the second call after the one above must be harmless.
            transport.disconnect();
        }
    }
}
