/*
 * Base class for audio clients that decode and play incoming voice stream data and report recorded
 * audio through a listener. Subclasses implement open, handleVoiceStreamData and stop, and they
 * can read playConfig and audioDataCallback, so both setters should run before open.
 */
package com.hikvision.hatomplayer.audio;

import com.hikvision.hatomplayer.PlayConfig;

public abstract class AudioClient {
    /**
     * These result codes differ from StreamClient, where success is 0, so audio and stream return
     * values must not be compared against each other's constants.
     */
    public static final int OPTION_SUCCESS = 1;
    public static final int OPTION_FAIL = 0;

    protected AudioDataListener audioDataCallback;
    protected PlayConfig playConfig;

    public void setPlayConfig(PlayConfig playConfig) {
        this.playConfig = playConfig;
    }

    public void setAudioDataCallback(AudioDataListener listener) {
        this.audioDataCallback = listener;
    }

    /**
     * 将码流放入解码器，解码播放
     */
    public abstract int handleVoiceStreamData(byte[] data, int length);

    public abstract int open(int audioEncodeType);

    public abstract void stop();

    public interface AudioDataListener {
        void onRecordData(byte[] data, int length);
    }
}
