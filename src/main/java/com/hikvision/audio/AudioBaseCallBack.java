package com.hikvision.audio;

/**
 * AudioEngine.setAudioCallBack 接受的所有回调的基类型
 */
public interface AudioBaseCallBack {
}
