/*
 * Six public ints form three low/high frequency pairs, and the nested enum tells
 * VisualizerDataCallBack which kind of value it carries.
 */
package com.hikvision.audio;

/**
 * 回声消除的频段参数与频谱回调类型
 */
public class AudioEngineParam {
    public int D_LFREQ;
    public int D_HFREQ;
    public int P_LFREQ;
    public int P_HFREQ;
    public int S_LFREQ;
    public int S_HFREQ;

    public enum VISUALIZER_CALLBACK_TYPE {
        VISUALIZER_CALLBACK_FFT_DATA,
        VISUALIZER_CALLBACK_WAVEFORM_DATA
    }
}
