/*
 * Rewrites WebRTC-style SDP text given as CRLF-separated lines and returns new text. Each public
 * method splits its input on CRLF, edits or inserts lines, and rejoins them with a CRLF after
 * every line, so the output always ends with CRLF. Inserted lines are often embedded as a CRLF
 * inside a single array element. The SIM method uses findLine and a random ssrc generator that
 * avoids ids already present, while the Opus method reads the payload type from the opus rtpmap
 * line and rebuilds that payload's fmtp and nack lines.
 */
package com.obravex.mediasdk.util;

import android.text.TextUtils;

import com.obravex.mediasdk.log.AMRTCLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDP 修改工具类：添加 saturn 标记、SIM 分组，修改 Opus 参数
 *
 * */
public class ALSdpUtils  {

    private static final String TAG = "alSdpUtils";

    /**
     * 添加 saturn 到 sdp
     *
     * @param typeString 类型
     */
    public static String al_sdpByInsertingSaturnTagWithStreamId(String streamId, String typeString, String des) {

        // Splitting drops trailing empty strings, and the rejoin below appends CRLF after every
        // element, the last one included.
        String[] sdpLines = des.split("\\r\\n");

        List<String> regularSDP = new ArrayList<>();
        for (String sdpLine : sdpLines) {
            // Only m=application lines are changed, for example "m=application 9 UDP/TLS/RTP/SAVPF
            // 100" becomes "m=application 9 RTP/SAVPF 100".
            if (sdpLine.contains("UDP/TLS/RTP/SAVPF") && sdpLine.startsWith("m=application")) {
                sdpLine = sdpLine.replaceFirst("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
            }
            // 在 msid-semantic 行后添加 saturn 标记
            if (sdpLine.startsWith("a=msid-semantic:")) {
                // The new line goes into the same element after an embedded CRLF, so it lands
                // directly below each msid-semantic line; typeString "video" and streamId "s1"
                // give "a=saturn: video s1".
                sdpLine = sdpLine + String.format("\r\na=saturn: %s %s", typeString, streamId);
            }
            regularSDP.add(sdpLine);
        }

        StringBuilder sb = new StringBuilder();
        for (String sdpLine : regularSDP) {
            sb.append(sdpLine).append("\r\n");
        }
        return sb.toString();
    }


    /**
     * 多码流时在 fid 分组添加 sim 分组
     */
    public static String al_sdpByInsertingSSRCGroupSIM(String des) {
        String[] sdpLines = des.split("\\r\\n");
        // An empty substr makes findLine accept the first line that starts with the FID prefix.
        int fidIndex = findLine(sdpLines, "a=ssrc-group:FID", "");
        if (fidIndex < 0) {
            return des;
        }
        String fidGroup = sdpLines[fidIndex];
        // For "a=ssrc-group:FID 111 222" the main id is 111 and the backup is 222; with fewer than
        // two ids the SDP is returned unchanged.
        String[] fidIds = fidGroup.split(" ");
        if (fidIds == null || fidIds.length < 3) {
            return des;
        }
        String fidMainId = fidIds[1];
        String fidBackUpId = fidIds[2];
        String[] simIds = getRightSimIds(des);
        String simMainId = simIds[0];
        // 用sim流id生成新分组
        generateNewGroup(new String[]{fidMainId, fidBackUpId}, simIds, sdpLines, fidIndex);
        // The SIM group pairs the existing main id with the new main id and sits in front of the
        // FID line within the same element.
        sdpLines[fidIndex] = String.format("%s %s %s\r\n%s", "a=ssrc-group:SIM", fidMainId,
                simMainId, sdpLines[fidIndex]);
        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < sdpLines.length; i++) {
            newSdpDescription.append(sdpLines[i]).append("\r\n");
        }
        return newSdpDescription.toString();
    }

    private static void generateNewGroup(String[] fidIds, String[] simIds, String[] sdpLines,
                                         int fidIndex) {
        // The leading CRLF starts the copied block on a new line after the element it is appended
        // to.
        StringBuilder stringBuilder = new StringBuilder("\r\n");
        String fidMainId = fidIds[0];
        String fidBackUpId = fidIds[1];
        String simMainId = simIds[0];
        String simBackUpId = simIds[1];
        stringBuilder.append(sdpLines[fidIndex].replace(fidMainId, simMainId)
                .replace(fidBackUpId, simBackUpId)).append("\r\n");
        final int length = sdpLines.length;
        // Copies the consecutive lines below the FID line that mention either id, with the ids
        // swapped, and stops at the first line mentioning neither.
        while (++fidIndex < length) {
            String nextLine = sdpLines[fidIndex];
            // The main id is tested first, so a line holding both ids only has the main id
            // replaced; replace works on substrings, not whole tokens.
            if (nextLine.contains(fidMainId)) {
                stringBuilder.append(nextLine.replace(fidMainId, simMainId))
                        .append("\r\n");
            } else if (nextLine.contains(fidBackUpId)) {
                stringBuilder.append(nextLine.replace(fidBackUpId, simBackUpId))
                        .append("\r\n");
            } else {
                break;
            }
        }
        // Steps back to the last copied line, or to the FID line when none follow, so the block is
        // inserted after the whole run.
        --fidIndex;
        // Drops the block's final CRLF because the caller's join adds one.
        sdpLines[fidIndex] = sdpLines[fidIndex] + stringBuilder.substring(0, stringBuilder.length() - 2);
    }

    /**
     * 获取唯一的Sim流id
     */
    private static String[] getRightSimIds(String des) {
        String[] result = new String[2];
        // Collects every ssrc id in the whole description, across all media sections, so the new
        // ids clash with none of them.
        Matcher matcher = GROUP_PATTERN.matcher(des);
        HashSet<String> oldIds = new HashSet<>();
        while (matcher.find()) {
            String findResult = matcher.group();
            String oldId = findResult.replace("a=ssrc:", "");
            oldIds.add(oldId);
        }
        String mainId;
        String backupId;
        int MAX_NUMBER = 29;
        int MIN_NUMBER = 1000000000;
        while (true) {
            mainId = randomNum(MAX_NUMBER, MIN_NUMBER);
            if (!oldIds.contains(mainId)) {
                break;
            }
        }
        // Adding the main id first guarantees the backup id differs from it.
        oldIds.add(mainId);
        while (true) {
            backupId = randomNum(MAX_NUMBER, MIN_NUMBER);
            if (!oldIds.contains(backupId)) {
                break;
            }
        }
        result[0] = mainId;
        result[1] = backupId;
        return result;
    }

    private static String randomNum(int max, int min) {
        Random random = new Random() ;
        // nextInt(29) yields 0 to 28; the divisor 29 - 1000000000 + 1 is negative and far larger
        // in magnitude, so the remainder leaves the value unchanged, giving ids 1000000000 to
        // 1000000028.
        return String.valueOf(random.nextInt(max) % (max - min + 1) + min);
    }

    /**
     * 获取 aafec 版本
     */
    public static String al_sdpByGetAAFecVersion(String des) {
        String aaFecVersion = "" ;
        String[] sdpLines = des.split("\\r\\n");
        // Stops at the first line that matches either pattern; returns an empty string when no
        // line does.
        for (String sdpLine : sdpLines) {
            if (!TextUtils.isEmpty(sdpLine)) {
                // Pattern 1 matches aafec as the first fmtp parameter, and pattern 2 matches it
                // after another parameter.
                aaFecVersion = firstMatch(AAFEC_PATTERN_1, sdpLine);
                if (TextUtils.isEmpty(aaFecVersion)) {
                    aaFecVersion = firstMatch(AAFEC_PATTERN_2, sdpLine);
                }
                if (!TextUtils.isEmpty(aaFecVersion)) {
                    break;
                }
            }
        }
        return aaFecVersion ;
    }


    private static String firstMatch(Pattern pattern, String lineSdp) {
        String result = "" ;
        Matcher matcher = pattern.matcher(lineSdp);
        if (matcher.find()) {
            final String group = matcher.group();
            // Keeps the last digit run in the match, which is the aafec value because the match
            // ends on it; "a=fmtp:111 minptime=10;aafec=2" yields "2".
            matcher = NUMBER.matcher(group);
            while (matcher.find()) {
                result = matcher.group();
            }
        }
        return result;
    }


    /**
     * audio优化措施：nack、aaFec、minPtime、maxAverageBitrate、maxPlaybackRate、useInbandFec、stereo、useDtx
     *  1. 设置 audio 的 fmtp 的参数
     *  2. 添加 nack 的参数
     */
    public static String al_sdpByModifyOpusParam(OpusParam param, String des) {

        String[] sdpLines = des.split("\\r\\n");

        // Only the first rtpmap line containing opus/48000, compared case-insensitively, is used.
        int opusIndex = findLine(sdpLines, "a=rtpmap", "opus/48000");
        if (opusIndex < 0) {
            AMRTCLogger.info(TAG, "No Opus codec, so can't modify.");
            return des;
        }

        // "a=rtpmap:111 opus/48000/2" yields "111".
        String opusPayload = getCodecPayloadType(sdpLines[opusIndex]);
        // The trailing space stops this from matching a longer payload such as "a=fmtp:1110".
        String fmtp = String.format("a=fmtp:%s ", opusPayload);

        // 修改fmtp字段中的内容
        StringBuilder newFmtp = new StringBuilder(fmtp);
        // Non-positive ints and false flags leave a parameter out, and the built line replaces the
        // old fmtp line whole, so unset parameters are dropped.
        if (param.maxAverageBitrate > 0) {
            newFmtp.append(String.format("maxaveragebitrate=%d;", param.maxAverageBitrate));
        }
        if (param.maxPlaybackRate > 0) {
            newFmtp.append(String.format("maxplaybackrate=%d;", param.maxPlaybackRate));
        }

        // 添加新的fmtp字段中的值
        if (param.minPtime > 0) {
            newFmtp.append(String.format("minptime=%d;", param.minPtime));
        }
        if (param.stereo) {
            newFmtp.append("stereo=1;");
        }
        if (param.useInbandFec) {
            newFmtp.append("useinbandfec=1;");
        }
        if (param.useDtx) {
            newFmtp.append("usedtx=1;");
        }

        if (param.aaFec > 0) {
            newFmtp.append(String.format("aafec=%d;", param.aaFec));
        }
        // 移除最后一个";"
        int lastIndex = newFmtp.lastIndexOf(";");
        // Setting 32000 and inband FEC gives "a=fmtp:111 maxaveragebitrate=32000;useinbandfec=1";
        // with nothing set the line stays "a=fmtp:111 " with its trailing space.
        if (lastIndex > -1) {
            newFmtp.deleteCharAt(lastIndex);
        }

        List<String> regularSDP = new ArrayList<>();
        for (String sdpLine : sdpLines) {
            boolean isFmtp = sdpLine.contains(fmtp);
            String nack = String.format("a=rtcp-fb:%s nack", opusPayload);
            // A contains test also catches lines like "a=rtcp-fb:111 nack pli", so those are
            // removed as well.
            boolean isNack = sdpLine.contains(nack);

            // Nack is re-added directly after the fmtp line; with no fmtp line, every nack line
            // for the payload is removed and none is restored.
            if (isFmtp) {
                // 将最新的 fmtp 加入
                regularSDP.add(newFmtp.toString());

                // 添加 nack
                if (param.nack) {
                    regularSDP.add(nack);
                }

            } else if (!isNack) {
                regularSDP.add(sdpLine);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String sdpLine : regularSDP) {
            sb.append(sdpLine).append("\r\n");
        }
        return sb.toString();
    }

    private static String getCodecPayloadType(String sdpLine) {
        // Takes the token before the first space and returns the text after its first colon, or ""
        // when there is no colon.
        String[] result = sdpLine.split(" ");
        if (result.length > 0) {
            String[] ret = result[0].split(":");
            if (ret.length > 1) {
                return ret[1];
            }
        }
        return "";
    }


    /**
     * 数组中查找字符串在第几
     */
    private static int findLine(String[] sdpLines, String prefix, String substr) {
        return findLineInRange(sdpLines, 0, -1, prefix, substr);
    }

    private static int findLineInRange(String[] sdpLines, int startLine, int endLine,
                                       String prefix, String substr) {
        // An endLine of -1 means the array end, and endLine itself is excluded.
        int realEndLine = endLine != -1 ? endLine : sdpLines.length;
        for (int i = startLine; i < realEndLine; ++i) {
            // The prefix must start at column 0, substr may appear anywhere regardless of case,
            // and an empty substr matches any line.
            if (sdpLines[i].indexOf(prefix) == 0) {
                if (TextUtils.isEmpty(substr)
                        || sdpLines[i].toLowerCase().contains(substr.toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Both patterns are anchored at the line start and are applied one line at a time.
     */
    private final static Pattern AAFEC_PATTERN_1 = Pattern.compile("^a=fmtp:\\d+\\saafec=(\\d+)");
    private final static Pattern AAFEC_PATTERN_2 = Pattern.compile("^a=fmtp:\\d+\\s\\S+aafec=(\\d+)");
    // 组
    private final static Pattern GROUP_PATTERN = Pattern.compile("a=ssrc:\\d+");
    // 正则
    private static final Pattern NUMBER = Pattern.compile("\\d+");

}
