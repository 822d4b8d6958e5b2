/*
 * Codec settings holder; AudioRecoder.setAudioPlayParam reads only nSampleRate from it.
 */
package com.hikvision.audio;

/**
 * 音频编解码参数
 */
public class AudioCodecParam {
    public int nCodecType;
    public int nSampleRate;
    public int nBitRate;
    public int nChannel;
    public int nBitWidth;
    public int nVolume;
}
