/*
 * Serializable holder of one public address found by detection, with the network type taken from
 * its candidate.
 */
package com.obravex.mediasdk.connection;

import java.io.Serializable;

/**
 * ip探测公网信息类
 */
public class AMRTCDetectPublicInfo implements Serializable {

    public String ip;
    public int type;

    public AMRTCDetectPublicInfo() {
    }

    public AMRTCDetectPublicInfo(String ip, int type) {
        this.ip = ip;
        this.type = type;
    }

}
