/*
 * Integer message codes; MSG_HOWLING_DETECTED equals the howling-detected code in
 * AMRTCMediaWebrtcCode.
 */
package com.obravex.mediasdk.connection;

public class AMRTCMessageCode {

    /**
     * 啸音提醒
     */
    public static final int MSG_HOWLING_DETECTED = 2;

}
