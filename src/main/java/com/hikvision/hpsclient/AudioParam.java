/*
 * Holds a single int encoding type, protected from shrinking by @Keep.
 */
package com.hikvision.hpsclient;

import androidx.annotation.Keep;

/**
 * 对讲通道的音频参数，由 HPSClient.getAudioInfo 填写
 */
@Keep
public class AudioParam {
    public int encodeType;
}
