/*
 * Stand-in for the maker's WebRTC build (org.webrtc): an SDP text with its type, and the stand-in
 * engine's reading of it (m-sections, ICE credentials, codecs, direction, SSRCs with their msid,
 * SSRC groups).
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionDescription {
    public enum Type {
        /**
         * Only OFFER and ANSWER: the library's Type also has PRANSWER and ROLLBACK, so
         * fromCanonicalForm("pranswer") throws IllegalArgumentException here.
         */
        OFFER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }

        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase(Locale.US));
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    private static final Pattern M_LINE = Pattern.compile("m=(\\S+) (\\d+)(?:/\\d+)? (\\S+)((?: \\S+)*)");
    private static final Pattern SSRC = Pattern.compile("(\\d+) ([^:]+)(?::(.*))?");

    /** One m-section as read from the text. */
    static final class Section {
        String media;
        String proto;
        int port;
        List<String> fmts;
        String mid;
        String dir = "sendrecv";
        String ufrag;
        String pwd;
        final Map<String, String> rtpmap = new HashMap<>();
        final Map<String, String> fmtp = new HashMap<>();
        /** ssrc -> "streamId trackId" */
        final Map<Long, String> msid = new LinkedHashMap<>();
        /** ssrc -> {mslabel, label}: the older form, used when an SSRC has no msid */
        final Map<Long, String[]> labels = new HashMap<>();
        final List<String> groupSemantics = new ArrayList<>();
        final List<List<Long>> groups = new ArrayList<>();

        boolean rejected() {
            return port == 0;
        }

        boolean sends() {
            return !rejected() && (dir.equals("sendrecv") || dir.equals("sendonly"));
        }

        boolean receives() {
            return !rejected() && (dir.equals("sendrecv") || dir.equals("recvonly"));
        }

        /** Payload type of codec (e.g. "opus"), in m-line order; null when not offered. */
        String payload(String codec) {
            for (String pt : fmts) {
                String map = rtpmap.get(pt);
                if (map != null && map.toLowerCase(Locale.US).startsWith(codec.toLowerCase(Locale.US) + "/")) {
                    return pt;
                }
            }
            return null;
        }

        String codec() {
            String map = fmts.isEmpty() ? null : rtpmap.get(fmts.get(0));
            return map == null ? "" : map.split("/")[0];
        }

        String track(long ssrc) {
            String v = msid.get(ssrc);
            return v == null ? null : v.split(" ")[1];
        }

        /** SSRCs with an msid, minus the retransmission ones (second of a FID group). */
        List<Long> primaries() {
            List<Long> out = new ArrayList<>(msid.keySet());
            for (int i = 0; i < groups.size(); i++) {
                if (groupSemantics.get(i).equals("FID") && groups.get(i).size() > 1) {
                    out.remove(groups.get(i).get(1));
                }
            }
            return out;
        }

        /** The SSRCs a track's sender sends: its SIM group's layers, else its first SSRC. */
        List<Long> layers(String trackId) {
            List<Long> mine = new ArrayList<>();
            for (Long ssrc : primaries()) {
                if (trackId.equals(track(ssrc))) {
                    mine.add(ssrc);
                }
            }
            for (int i = 0; i < groups.size(); i++) {
                if (groupSemantics.get(i).equals("SIM") && mine.contains(groups.get(i).get(0))) {
                    return groups.get(i);
                }
            }
            return mine.isEmpty() ? mine : mine.subList(0, 1);
        }
    }

    /** A description as the stand-in engine reads it. */
    static final class Parsed {
        final List<Section> sections = new ArrayList<>();
        String ufrag;
        String pwd;

        Section section(String media) {
            for (Section s : sections) {
                if (s.media.equals(media) && !s.rejected()) {
                    return s;
                }
            }
            return null;
        }
    }

    /** Reads an SDP text; IllegalArgumentException tells what does not parse. */
    static Parsed parse(String text) {
        // The library's Java class never reads the text; its native engine parses it and reports
        // failures through SdpObserver.onSetFailure, whereas this stub throws
        // IllegalArgumentException.
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("SessionDescription is empty.");
        }
        Parsed p = new Parsed();
        String ufrag = null;
        String pwd = null;
        Section s = null;
        boolean first = true;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=' || line.charAt(0) < 'a' || line.charAt(0) > 'z'
                    || first && !line.equals("v=0")) {
                throw new IllegalArgumentException("Invalid SDP line: " + line);
            }
            first = false;
            if (line.startsWith("m=")) {
                Matcher m = M_LINE.matcher(line);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid m= line: " + line);
                }
                s = new Section();
                s.media = m.group(1);
                s.port = Integer.parseInt(m.group(2));
                s.proto = m.group(3);
                s.fmts = new ArrayList<>(Arrays.asList(m.group(4).trim().split(" ")));
                s.fmts.remove("");
                p.sections.add(s);
                continue;
            }
            if (!line.startsWith("a=")) {
                continue;
            }
            int colon = line.indexOf(':');
            String name = colon < 0 ? line.substring(2) : line.substring(2, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if (name.equals("ice-ufrag") || name.equals("ice-pwd")) {
                boolean isUfrag = name.equals("ice-ufrag");
                if (s == null && isUfrag) {
                    ufrag = value;
                } else if (s == null) {
                    pwd = value;
                } else if (isUfrag) {
                    s.ufrag = value;
                } else {
                    s.pwd = value;
                }
            } else if (s == null) {
                continue;
            } else if (name.equals("mid")) {
                s.mid = value;
            } else if (name.matches("sendrecv|sendonly|recvonly|inactive")) {
                s.dir = name;
            } else if (name.equals("rtpmap") || name.equals("fmtp")) {
                String[] kv = value.split(" ", 2);
                (name.equals("rtpmap") ? s.rtpmap : s.fmtp).put(kv[0], kv.length > 1 ? kv[1].trim() : "");
            } else if (name.equals("ssrc")) {
                Matcher m = SSRC.matcher(value);
                if (!m.matches()) {
                    throw new IllegalArgumentException("Invalid a=ssrc line: " + line);
                }
                long ssrc = ssrc(m.group(1), line);
                String attr = m.group(2);
                String v = m.group(3) == null ? "" : m.group(3).trim();
                if (attr.equals("msid") && v.split(" ").length == 2) {
                    s.msid.put(ssrc, v);
                } else if (attr.equals("mslabel") || attr.equals("label")) {
                    s.labels.computeIfAbsent(ssrc, k -> new String[2])[attr.equals("mslabel") ? 0 : 1] = v;
                }
            } else if (name.equals("ssrc-group")) {
                String[] parts = value.split(" ");
                List<Long> ids = new ArrayList<>();
                for (int i = 1; i < parts.length; i++) {
                    ids.add(ssrc(parts[i], line));
                }
                if (ids.isEmpty()) {
                    throw new IllegalArgumentException("Invalid a=ssrc-group line: " + line);
                }
                s.groupSemantics.add(parts[0]);
                s.groups.add(ids);
            }
        }
        if (p.sections.isEmpty()) {
            throw new IllegalArgumentException("No m= section.");
        }
        for (Section sec : p.sections) {
            sec.ufrag = sec.ufrag == null ? ufrag : sec.ufrag;
            sec.pwd = sec.pwd == null ? pwd : sec.pwd;
            if (!sec.rejected() && (sec.ufrag == null || sec.pwd == null)) {
                throw new IllegalArgumentException("Missing ICE ufrag or pwd in m=" + sec.media + " section.");
            }
            if (p.ufrag == null && !sec.rejected()) {
                p.ufrag = sec.ufrag;
                p.pwd = sec.pwd;
            }
            for (Map.Entry<Long, String[]> e : sec.labels.entrySet()) {
                if (e.getValue()[0] != null && e.getValue()[1] != null && !sec.msid.containsKey(e.getKey())) {
                    sec.msid.put(e.getKey(), e.getValue()[0] + " " + e.getValue()[1]);
                }
            }
        }
        return p;
    }

    private static long ssrc(String digits, String line) {
        try {
            long v = Long.parseLong(digits);
            if (v > 0 && v <= 0xFFFFFFFFL) {
                return v;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new IllegalArgumentException("Invalid SSRC in line: " + line);
    }
}
