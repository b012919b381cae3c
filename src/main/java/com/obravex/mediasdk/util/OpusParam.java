package com.obravex.mediasdk.util;

import java.io.Serializable;

/**
 * Opus参数设置，包括 nack、aaFec、minPtime、maxAverageBitrate、useInbandFec、stereo
 *
 * */
public class OpusParam implements Serializable{

    /**
     * 设置是否支持Nack反馈。
     */
    public boolean nack;

    /**
     * 设置 aafec 参数，大于0时生效。
     */
    public int aaFec ;

    /**
     * 设置发送端的打包间隔，单位ms。
     */
    public int minPtime;

    /**
     * 设置最大平均码率，单位bps。
     */
    public int maxAverageBitrate;

    /**
     * 设置是否支持inband方式FEC。
     */
    public boolean useInbandFec;

    /**
     * 设置是否支持“双声道”。
     */
    public boolean stereo;

    /**
     * DTX 检测
     */
    public boolean useDtx;

    /**
     * Opus Codec的最大可播放采样率。
     */
    public int maxPlaybackRate;

}
