package com.obravex.mediasdk.transport;

/**
 * Signalling channel shared by an app side and a media side. Each side sets its own callback and
 * gets the state changes.
 */
public interface AMRTCMediaTransport {

    //connect
    void connect();

    //disconnect
    void disconnect();

    //sid
    String getSessionId();

    //sendMsg
    void sendMsg(String content, String roles);

    //AMRTCMediaTransportState
    AMRTCMediaTransportState getCurrentTransportState();

    //set AppMsg callback
    void setMediaTransportAppCallback(AMRTCMediaTransportAppCallback callback);

    //set MediaMsg callback
    void setMediaTransportMediaCallback(AMRTCMediaTransportMediaCallback callback);

    //isCreateByApp
    boolean isCreateByApp();

    /**
     * The websocket implementation only stores and returns this flag; it does not change how the
     * transport behaves.
     */
    void setCreateByApp(boolean createByApp);
}
