/*
 * value is the rate multiplier, from 0.5 for HALF up to 4 for FOUR.
 */
package com.hikvision.hatomplayer.core;

/**
 * 回放倍速
 */
public enum PlaybackSpeed {
    HALF(0.5f),
    NORMAL(1f),
    DOUBLE(2f),
    FOUR(4f);

    public final float value;

    PlaybackSpeed(float value) {
        this.value = value;
    }
}
