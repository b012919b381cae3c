/*
 * Immutable value holding a media device's id, display name and numeric type, all fixed at
 * construction and read through getters.
 */
package com.obravex.mediasdk.device;

/**
 * A media device found by AMRTCMediaDeviceManager: its id, a readable name and its type (1: camera).
 */
public class AMRTCMediaDevice {

    private final String mId;
    private final String mName;
    private final int mType;

    public AMRTCMediaDevice(String id, String name, int type) {
        mId = id;
        mName = name;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }
}
