package com.obravex.mediasdk.transport;

/**
 * message transport state
 */
public enum  AMRTCMediaTransportState {

    //New state
    kAMRTCMediaTransportStateNew,

    //Close state
    kAMRTCMediaTransportStateClose,

    //Transport open
    kAMRTCMediaTransportStateOpen,

    //Sid ok
    kAMRTCMediaTransportStateRegistered,

    //SessionId failed
    kAMRTCMediaTransportStateRegisteredFailed,

    //error
    kAMRTCMediaTransportStateError,
}
