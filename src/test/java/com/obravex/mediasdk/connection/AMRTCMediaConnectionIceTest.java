/*
 * Tests ICE handling. Local candidates should reach the server as info messages of type candidate.
 * An ICE restart should send a modify whose SDP carries ICE credentials that differ from those in
 * the first invite.
 */
package com.obravex.mediasdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.obravex.mediasdk.ConnectionTestBase;

import org.junit.Test;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AMRTCMediaConnectionIceTest extends ConnectionTestBase {

    @Test
    public void candidatesGoOutAsInfo() {
        join("m1");

        await("candidate", () -> !candidates().isEmpty());
        JSONObject candidate = candidates().get(0);
        // A host candidate line is expected; the assertion message shows the whole candidate JSON
        // if it does not match.
        assertTrue(candidate.toString(), candidate.getString("candidate").matches("candidate:.* typ host.*"));
        assertNotNull(candidate.getString("sdpMid"));
        // The first candidate belongs to the first m-line of the offer, index 0.
        assertEquals(0, candidate.getIntValue("sdpMLineIndex"));
    }

    @Test
    public void iceRestartSendsModifyWithNewCredentials() {
        Events a = join("m1");
        a.await(AMRTCMediaConnectionEvent.AMRTCMediaConnectionEventMediaNegotiationSuccess);
        // The invite's SDP is kept so that its ICE ufrag can be compared with the one sent after
        // the restart.
        String invite = mServer.requests("m1", "invite").get(0).getJSONObject("body").getJSONObject("jsep").getString("sdp");

        a.connection.connectIceRestart();

        await("modify", () -> !mServer.requests("m1", "modify").isEmpty());
        String modify = mServer.requests("m1", "modify").get(0).getJSONObject("body").getJSONObject("jsep").getString("sdp");
        // An ICE restart must generate new credentials, so an unchanged ufrag means the restart
        // did not take effect.
        assertNotEquals(ufrag(invite), ufrag(modify));
    }

    /**
     * Collects the candidate objects from every info message of type candidate that m1 sent, in
     * send order.
     */
    private List<JSONObject> candidates() {
        return mServer.requests("m1", "info").stream().map(m -> m.getJSONObject("body"))
                .filter(b -> "candidate".equals(b.getString("type")))
                .map(b -> b.getJSONObject("candidate")).collect(Collectors.toList());
    }

    private static String ufrag(String sdp) {
        // Takes the first a=ice-ufrag in the SDP; if there is none, the assertion fails and shows
        // the whole SDP.
        Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(sdp);
        assertTrue(sdp, m.find());
        return m.group(1);
    }
}
