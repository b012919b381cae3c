/*
 * Maps each WebRTC audio condition to a fixed integer code, numbered 1 to 3.
 */
package com.obravex.mediasdk.connection;

public enum AMRTCMediaWebrtcCode {

    AMRTCMediaWebrtcSoundRecordingProblem(1), AMRTCMediaWebrtcHowlingDetected(2), AMRTCMediaWebrtcRingtoneDetected(3);

    /**
     * Set once by the constructor and read back through getCode.
     */
    private int code;

    AMRTCMediaWebrtcCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
