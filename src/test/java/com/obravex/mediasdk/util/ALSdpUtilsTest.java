/*
 * Feeds al_sdpByInsertingSSRCGroupSIM a minimal video description with one FID pair and checks the
 * exact lines it returns. An "a=ssrc-group:SIM" line comes right after the m-line, ahead of the
 * unchanged FID block. A copy of that block follows on new SSRC ids, then the rest of the
 * description.
 */
package com.obravex.mediasdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ALSdpUtilsTest {

    @Test
    public void simulcastGroupCopiesTheFidLinesWhole() {
        String sdp = "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n"
                + "a=ssrc-group:FID 111 222\r\n"
                + "a=ssrc:111 cname:c1\r\n"
                + "a=ssrc:111 msid:s1 s1v\r\n"
                + "a=ssrc:222 cname:c1\r\n"
                + "a=ssrc:222 msid:s1 s1v\r\n"
                + "a=mid:video\r\n";

        String result = ALSdpUtils.al_sdpByInsertingSSRCGroupSIM(sdp);

        List<String> lines = new ArrayList<>(List.of(result.split("\r\n")));
        // The first line after "v=0" and the m-line.
        String sim = lines.get(2);
        assertTrue(sim, sim.startsWith("a=ssrc-group:SIM 111 "));
        // For "a=ssrc-group:SIM 111 X Y", splitting on spaces gives X at index 2: the first new
        // SSRC.
        String simMain = sim.split(" ")[2];
        assertEquals("a=ssrc-group:FID 111 222", lines.get(3));
        // Original FID block, then its copy on the SIM ids, then the rest of the description.
        String simGroup = lines.get(8);
        assertTrue(simGroup, simGroup.startsWith("a=ssrc-group:FID " + simMain + " "));
        String simBackup = simGroup.split(" ")[2];
        assertEquals("a=ssrc:" + simMain + " cname:c1", lines.get(9));
        assertEquals("a=ssrc:" + simMain + " msid:s1 s1v", lines.get(10));
        assertEquals("a=ssrc:" + simBackup + " cname:c1", lines.get(11));
        assertEquals("a=ssrc:" + simBackup + " msid:s1 s1v", lines.get(12));
        assertEquals("a=mid:video", lines.get(13));
        // The input's 8 lines plus the SIM line plus the 5 copied lines make 14.
        assertEquals(14, lines.size());
    }
}
