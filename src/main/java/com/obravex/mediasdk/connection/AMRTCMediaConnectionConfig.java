/*
 * Carries the settings for a media connection, fixed once built. A Builder collects values
 * starting from its own defaults, build() hands the Builder to the private constructor, and that
 * constructor copies every field across, after which only getters exist. Changing the Builder
 * later does not change a config already built, except through the subscribeIds list, which both
 * hold as the same object. The local turn detector, for example, builds one with only a context,
 * no data channel and no video hardware acceleration, leaving every other setting at its default.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;

import com.obravex.mediasdk.render.AMRTCEglBase;

import java.util.List;

import okhttp3.OkHttpClient;

/**
 * 媒体链接配置文件
 */
public class AMRTCMediaConnectionConfig {

    // 音视频相关配置
    private boolean useSimulcast;
    /**
     * Left null unless the Builder sets it; the Builder gives it no default.
     */
    private AMRTCEglBase eglBase;
    private boolean enableVideoHwAcceleration;

    private Context context;
    private boolean captureToTexture;
    private boolean useSpeakerLouder;
    private boolean enableAudioProximity;
    private AMRTCMediaConnectionMode mediaConnectionMode;

    private boolean isCongressMode;
    /**
     * Null unless supplied; nothing here creates a client.
     */
    private OkHttpClient okHttpClient;

    /**
     * Holds the caller's list itself, so changes made to that list later show through
     * getSubscribeIds.
     */
    private List<String> subscribeIds;
    private boolean enableSubscribeLimit;

    // 麦克风的状态，开或者关
    private boolean isOpenMic;
    private boolean isAudioEnable;

    // 客户端类型
    private String clientType;

    // 客户端的其他配置信息
    private String mediaConfigs;

    // 是否启用带宽评估
    private boolean enableBWE;

    // 是否打印本地日志
    private boolean enableLogger;

    /**
     * Defaults to true in the Builder; the local turn detector turns it off.
     */
    private boolean dataChannelFlag;

    /**
     * Only reachable through Builder.build(). Each Builder field is read once here, so the config
     * reflects the Builder's state at the moment build() runs.
     */
    private AMRTCMediaConnectionConfig(Builder builder) {
        useSimulcast = builder.useSimulcast;
        dataChannelFlag = builder.dataChannelFlag;
        mediaConnectionMode = builder.mediaConnectionMode;
        enableVideoHwAcceleration = builder.enableVideoHwAcceleration;
        eglBase = builder.eglBase;
        context = builder.context;
        captureToTexture = builder.captureToTexture;
        useSpeakerLouder = builder.useSpeakerLouder;
        enableAudioProximity = builder.enableAudioProximity;
        isCongressMode = builder.isCongressMode;
        okHttpClient = builder.okHttpClient;
        subscribeIds = builder.subscribeIds;
        enableSubscribeLimit = builder.enableSubscribeLimit;
        isOpenMic = builder.isOpenMic;
        isAudioEnable = builder.isAudioEnable;
        clientType = builder.clientType;
        mediaConfigs = builder.mediaConfigs;
        enableBWE = builder.enableBWE;
        enableLogger = builder.enableLogger;
    }

    public boolean isUseSimulcast() {
        return useSimulcast;
    }

    public boolean isDataChannelFlag() {
        return dataChannelFlag;
    }

    public AMRTCMediaConnectionMode getMediaConnectionMode() {
        return mediaConnectionMode;
    }

    public AMRTCEglBase getEglBase() {
        return eglBase;
    }

    public boolean isEnableVideoHwAcceleration() {
        return enableVideoHwAcceleration;
    }

    public Context getContext() {
        return context;
    }

    public boolean isCaptureToTexture() {
        return captureToTexture;
    }

    public boolean isUseSpeakerLouder() {
        return useSpeakerLouder;
    }

    public boolean isEnableAudioProximity() {
        return enableAudioProximity;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public boolean isCongressMode() {
        return isCongressMode;
    }

    public boolean isEnableSubscribeLimit() {
        return enableSubscribeLimit;
    }

    /**
     * Returns the shared list, or null if the Builder never received one.
     */
    public List<String> getSubscribeIds() {
        return subscribeIds;
    }

    public boolean isOpenMic() {
        return isOpenMic;
    }

    public boolean isAudioEnable() {
        return isAudioEnable;
    }

    public String getClientType() {
        return clientType;
    }

    public String getMediaConfigs() {
        return mediaConfigs;
    }

    public boolean isEnableBWE() {
        return enableBWE;
    }

    /**
     * Reads enableLogger, which defaults to false, so local logging stays off unless the Builder
     * enables it.
     */
    public boolean isLoggerEnable() {
        return enableLogger;
    }

    /**
     * Fluent builder: each setter stores its value and returns this, so calls chain. Unset fields
     * keep the defaults below: simulcast, texture capture, loud speaker, proximity, open mic,
     * audio, bandwidth estimation and data channel all start true, client mode is the default
     * mode, and hardware acceleration and the subscribe limit start false.
     */
    public static final class Builder {
        private boolean useSimulcast = true;
        private AMRTCEglBase eglBase;
        private boolean enableVideoHwAcceleration;
        private Context context;
        private boolean captureToTexture = true;
        private boolean useSpeakerLouder = true;
        private boolean enableAudioProximity = true;
        private boolean isCongressMode = false;
        private OkHttpClient okHttpClient;
        private List<String> subscribeIds;
        private boolean enableSubscribeLimit;
        private boolean isOpenMic = true;
        private boolean isAudioEnable = true;
        /**
         * Kept unless clientType overrides it; any string, null included, is stored as given.
         */
        private String clientType = "Android_mediaSDK";
        private String mediaConfigs;
        private boolean enableBWE = true;
        private boolean enableLogger = false;
        private boolean dataChannelFlag = true;
        private AMRTCMediaConnectionMode mediaConnectionMode = AMRTCMediaConnectionMode.AMRTCMediaConnectionModeClient;

        public Builder() {
        }

        public Builder useSimulcast(boolean val) {
            useSimulcast = val;
            return this;
        }

        public Builder dataChannelFlag(boolean val) {
            dataChannelFlag = val;
            return this;
        }

        /**
         * Accepts null without a check, which replaces the Client mode default.
         */
        public Builder mediaConnectionMode(AMRTCMediaConnectionMode val) {
            mediaConnectionMode = val;
            return this;
        }

        public Builder enableVideoHwAcceleration(boolean val) {
            enableVideoHwAcceleration = val;
            return this;
        }

        public Builder eglBase(AMRTCEglBase val) {
            eglBase = val;
            return this;
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder captureToTexture(boolean val) {
            captureToTexture = val;
            return this;
        }

        public Builder useSpeakerLouder(boolean val) {
            useSpeakerLouder = val;
            return this;
        }

        public Builder enableAudioProximity(boolean val) {
            enableAudioProximity = val;
            return this;
        }

        public Builder isCongressMode(boolean val) {
            isCongressMode = val;
            return this;
        }

        public Builder okHttpClient(OkHttpClient val) {
            okHttpClient = val;
            return this;
        }

        /**
         * Stores the reference, not a copy; see the subscribeIds field.
         */
        public Builder subscribeIds(List<String> val) {
            subscribeIds = val;
            return this;
        }

        public Builder mediaConfigs(String val) {
            mediaConfigs = val;
            return this;
        }

        public Builder enableSubscribeLimit(boolean val) {
            enableSubscribeLimit = val;
            return this;
        }

        public Builder isOpenMic(boolean val) {
            isOpenMic = val;
            return this;
        }

        public Builder isAudioEnable(boolean val) {
            isAudioEnable = val;
            return this;
        }

        public Builder clientType(String val) {
            clientType = val;
            return this;
        }

        public Builder enableLogger(boolean enable) {
            this.enableLogger = enable;
            return this;
        }


        public Builder enableBWE(boolean enable) {
            this.enableBWE = enable;
            return this;
        }


        /**
         * May be called more than once; each call yields a separate config from the Builder's
         * current values, though they share the same subscribeIds list.
         */
        public AMRTCMediaConnectionConfig build() {
            return new AMRTCMediaConnectionConfig(this);
        }
    }
}
