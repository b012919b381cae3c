/*
 * Serializable holder for one relay server address seen in a relay candidate, with that
 * candidate's rtt to the TURN server.
 */
package com.obravex.mediasdk.connection;

import java.io.Serializable;

/**
 * IP探测返回的服务信息类
 */
public class AMRTCDetectRelayInfo implements Serializable {
    public String iceServerIp;
    public int rtt;

    public AMRTCDetectRelayInfo() {
    }

    public AMRTCDetectRelayInfo(String iceServerIp, int rtt) {
        this.iceServerIp = iceServerIp;
        this.rtt = rtt;
    }

}
