/*
 * Holds one ICE server's url and login, and converts it to the webrtc IceServer that peer
 * connection configurations take.
 */
package com.obravex.mediasdk.connection;

import org.webrtc.PeerConnection;

/**
 * ice服务信息，包括username，credential和url
 */
public class AMRTCIceServer {

    /**
     * iceServer url地址
     */
    public String url;
    /**
     * iceServer 用户名
     */
    public String userName;
    /**
     * iceServer 密码
     */
    public String credential;

    /**
     * 构造函数
     *
     * @param url（url地址）
     * @param userName（用户名）
     * @param passWord(密码)
     */
    public AMRTCIceServer(String url, String userName, String passWord) {
        this.url = url;
        this.userName = userName;
        this.credential = passWord;
    }

    /**
     * Builds a new webrtc object on each call from the three fields; the local turn detector calls
     * it once per non-null entry.
     */
    public PeerConnection.IceServer convertToWebrtcServer() {
        return new PeerConnection.IceServer(url, userName, credential);
    }
}
