package com.hikvision.hatomplayer.core;

/**
 * 码流类型
 */
public enum StreamType {
    /**
     * 实况
     */
    STREAM_REAL_PLAY,
    /**
     * 回放
     */
    STREAM_FILE,
    /**
     * 语音对讲
     */
    STREAM_TALK,
    /**
     * 广播
     */
    STREAM_BROADCAST
}
