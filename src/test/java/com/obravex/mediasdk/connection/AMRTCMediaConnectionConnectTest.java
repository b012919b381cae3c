/*
 * Checks how a connection registers and sets up its session against SignalingServer, by reading
 * back what the server received. The tests cover the normal register-then-create flow, server mode
 * with raw regInfo and no create, and a refused create. They also cover a refused register that is
 * retried until a hangup, and registering again after the socket drops.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.Test;

import java.util.List;

public class AMRTCMediaConnectionConnectTest extends ConnectionTestBase {

    @Test
    public void registersForASidAndCreates() {
        Events m1 = join("m1");

        // The first message from m1 must be the register, in the ws_meeting topic.
        JSONObject register = mServer.received("m1").get(0);
        assertEquals("ws_meeting", register.getString("topic"));
        assertEquals("register", register.getString("messageType"));
        assertEquals("m1", register.getJSONObject("body").getString("memberUuid"));
        String sid = m1.connection.getSessionId();
        assertNotNull(sid);
        // The sid the connection reports is the one the server assigned to m1.
        assertEquals(mServer.sid("m1"), sid);

        List<JSONObject> creates = mServer.requests(sid, "create");
        assertEquals(1, creates.size());
        JSONObject body = creates.get(0).getJSONObject("body");
        assertEquals("media-m1", body.getString("mediaSid"));
        assertEquals("trace-m1", body.getString("traceId"));
        // Media messages carry the sid the register gave.
        assertEquals(sid, body.getString("sid"));
        assertEquals("m1", creates.get(0).getJSONObject("bizHeader").getString("member"));
    }

    @Test
    public void rawRegInfoInServerModeConnectsWithoutCreate() {
        // shouldRegisterBack false together with server mode.
        Events m2 = open("m2", config().mediaConnectionMode(AMRTCMediaConnectionMode.AMRTCMediaConnectionModeServer),
                param("m2", false));
        m2.connection.connect();
        m2.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected);
        // The keepalive follows the place where a create would have gone out.
        await("keepalive", () -> mServer.isOnline("m2") && !mServer.requests("m2", "info").isEmpty());

        JSONObject regInfo = new JSONObject();
        regInfo.put("memberUuid", "m2");
        // The whole first message equals the bare regInfo object {memberUuid: m2}, with no topic
        // or messageType around it.
        assertEquals(regInfo, mServer.received("m2").get(0));
        assertNull(m2.connection.getSessionId());
        assertTrue(mServer.requests("m2", "create").isEmpty());
        // The server knows this member by the mediaSid from bizInfo, while the connection itself
        // reports no session id.
        assertEquals("media-m2", mServer.sid("m2"));
    }

    @Test
    public void refusedCreateGivesSignalErrorAndNoConnected() {
        // Makes the server answer create with 402; the error reaches onSignalError as code and
        // description.
        mServer.setForcedCode("create", 402);
        Events m1 = open("m1", config(), param("m1", true));
        m1.connection.connect();

        await("signal error", () -> !m1.signalErrors.isEmpty());
        assertEquals(List.of("402 code set by the test"), m1.signalErrors);
        // One more idle lets any late Connected event be delivered before checking that it never
        // came.
        idle();
        assertFalse(m1.events.contains(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected));
    }

    @Test
    public void refusedRegisterIsRetriedThenReportedAsHangup() {
        // param(null) leaves memberUuid out, which the server refuses with 10001.
        Events nobody = open(null, config(), param(null, true));
        nobody.connection.connect();

        await("hangup", () -> !nobody.hangups.isEmpty());
        assertEquals(List.of("10001 memberUuid missing"), nobody.hangups);
        long registers = mServer.allReceived().stream().filter(m -> "register".equals(m.getString("messageType"))).count();
        // 15 register attempts in total before the hangup is reported.
        assertEquals(15, registers);
        assertFalse(nobody.events.contains(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventConnected));
    }

    @Test
    public void droppedSocketRegistersBackWithItsSidAndAttaches() {
        Events m1 = join("m1");
        String sid = m1.connection.getSessionId();

        // Closes the socket from the server side; the client has to register again on its own with
        // the same sid.
        mServer.dropClient(sid);
        await("register again", () -> mServer.received(sid).stream()
                .filter(m -> "register".equals(m.getString("messageType"))).count() == 2);
        await("attach", () -> mServer.requests(sid, "info").stream()
                .anyMatch(m -> "attach".equals(m.getJSONObject("body").getString("type"))));

        List<JSONObject> registers = mServer.received(sid).stream()
                .filter(m -> "register".equals(m.getString("messageType"))).toList();
        assertEquals(sid, registers.get(1).getJSONObject("body").getString("sid"));
        assertEquals(sid, m1.connection.getSessionId());
        // Still one create: the reconnect attaches to the existing session instead of creating
        // another.
        assertEquals(1, mServer.requests(sid, "create").size());
    }
}
