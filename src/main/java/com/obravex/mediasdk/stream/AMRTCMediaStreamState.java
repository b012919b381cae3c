/*
 * Creation states passed to onMediaStreamChange; initStream sends CreateSuccess.
 */
package com.obravex.mediasdk.stream;

public enum  AMRTCMediaStreamState {
    AMRTCMediaStreamStateCreateSuccess,
    AMRTCMediaStreamStateCreateFailed,
}
