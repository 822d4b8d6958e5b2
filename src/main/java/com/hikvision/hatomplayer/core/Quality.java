package com.hikvision.hatomplayer.core;

/**
 * 码流清晰度
 */
public enum Quality {
    /**
     * 主码流
     */
    MAIN_STREAM,
    /**
     * 子码流
     */
    SUB_STREAM
}
