/*
 * Stream options, set through Builder and read by the AMRTCMediaStream constructor. There are only
 * getters, so values are fixed once build() returns. build() fills two defaults: an id from
 * AMRTCUtils.generateUUID when none was set, and 20 fps when fps is 0. The Builder also starts
 * local at true, and all other flags false, sizes 0 and strings null.
 */
package com.obravex.mediasdk.stream;

import android.text.TextUtils;

import com.obravex.mediasdk.util.AMRTCUtils;

import java.io.Serializable;

public class AMRTCMediaStreamOptions implements Serializable {
    private boolean audio;
    private boolean video;
    private boolean screen;
    private boolean useBackCamera;
    private boolean local;
    private boolean useBeaty;

    private String mtype;
    private int vWidth;
    private int vHeight;
    private String id;
    private String display;
    private int vFps;

    /**
     * Private, so instances come only from Builder.build(), after the defaults have been applied.
     */
    private AMRTCMediaStreamOptions(Builder builder) {
        video = builder.video;
        audio = builder.audio;
        screen = builder.screen;
        local = builder.local;
        display = builder.display;
        mtype = builder.mtype;
        useBackCamera = builder.useBackCamera;
        useBeaty = builder.useBeaty;
        vWidth = builder.vWidth;
        vHeight = builder.vHeight;
        vFps = builder.vFps;
        id = builder.id;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isScreen() {
        return screen;
    }

    public String getDisplay() {
        return display;
    }

    public String getMtype() {
        return mtype;
    }

    public int getvWidth() {
        return vWidth;
    }

    public int getvHeight() {
        return vHeight;
    }

    public String getId() {
        return id;
    }

    public boolean isLocal() {
        return local;
    }

    public int getvFps() {
        return vFps;
    }

    public boolean isUseBackCamera() {
        return useBackCamera;
    }

    public boolean isUseBeaty() {
        return useBeaty;
    }

    public static final class Builder {
        private boolean video;
        private boolean audio;
        private boolean screen;
        /**
         * Streams count as local unless local(false) is called.
         */
        private boolean local = true;
        private boolean useBackCamera;
        private boolean useBeaty;
        private String display;
        private String mtype;
        /**
         * Width and height get no defaults; 0 is passed on as is to the media factory.
         */
        private int vWidth;
        private int vHeight;
        private String id;
        private int vFps;

        public Builder(){}

        public Builder video(boolean val) {
            video = val;
            return this;
        }

        public Builder audio(boolean val) {
            audio = val;
            return this;
        }

        public Builder screen(boolean val) {
            screen = val;
            return this;
        }

        public Builder local(boolean val) {
            local = val;
            return this;
        }

        public Builder display(String val) {
            display = val;
            return this;
        }

        public Builder mtype(String val) {
            mtype = val;
            return this;
        }

        public Builder useBackCamera(boolean val) {
            useBackCamera = val;
            return this;
        }

        public Builder useBeaty(boolean val) {
            useBeaty = val;
            return this;
        }

        public Builder vWidth(int val) {
            vWidth = val;
            return this;
        }

        public Builder vHeight(int val) {
            vHeight = val;
            return this;
        }

        public Builder vFps(int val) {
            vFps = val;
            return this;
        }

        public Builder id(String val) {
            id = val;
            return this;
        }

        /**
         * Example: new Builder().video(true).build() gives a random id, vFps 20 and local true.
         * Because the defaults are written back into the Builder, a second build() on the same
         * Builder reuses that id.
         */
        public AMRTCMediaStreamOptions build() {
            // TextUtils.isEmpty treats null and "" alike, so both get a generated id.
            if (TextUtils.isEmpty(this.id)) {
                this.id = AMRTCUtils.generateUUID();
            }
            // Only exactly 0 is replaced; negative rates pass through.
            if(vFps == 0) {
                vFps = 20;
            }
            return new AMRTCMediaStreamOptions(this);
        }
    }
}
