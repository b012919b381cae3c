/*
 * Stand-in for the maker's WebRTC build (org.webrtc): a sender's parameters, one encoding per SSRC
 * that it sends (the layers of a simulcast SIM group, lowest first, else one).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Only encodings here; the library's class also carries codecs, header extensions and RTCP
 * settings.
 */
public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        public Double scaleResolutionDownBy;
        public final Long ssrc;

        Encoding(Long ssrc, Encoding from) {
            this.ssrc = ssrc;
            if (from != null) {
                active = from.active;
                scaleResolutionDownBy = from.scaleResolutionDownBy;
            }
        }
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {
    }
}
