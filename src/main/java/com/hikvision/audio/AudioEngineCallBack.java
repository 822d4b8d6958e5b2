/*
 * Groups the audio engine's callback interfaces as nested types. Each one extends the empty
 * AudioBaseCallBack, so a single setter parameter can take any of them. AudioRecoder calls four of
 * them from its capture thread once per frame, in this order: CaptureDataCallBack,
 * CaptureDataCallBackEx, AMerDataCallBack, then RecordDataCallBack. Every call passes a buffer
 * that is reused for the next frame.
 */
package com.hikvision.audio;

/**
 * AudioEngine 的回调接口
 */
public class AudioEngineCallBack {

    /**
     * 类型 1：解码后的播放数据
     */
    public interface PlayDataCallBack extends AudioBaseCallBack {
        /**
         * Only the first len bytes of data hold samples.
         */
        void onPlayDataCallBack(byte[] data, int len);
    }

    /**
     * 类型 2：编码后的采集数据，nOutputLen 为编码前的 PCM 长度
     */
    public interface RecordDataCallBack extends AudioBaseCallBack {
        /**
         * In AudioRecoder, nSize includes the RTP head when RTP packing is on, and pAACData is
         * then the packed buffer rather than the bare encoded frame.
         */
        void onRecordDataCallBack(int nOutputLen, byte[] pAACData, int nSize);
    }

    /**
     * 类型 3：麦克风采集的原始 PCM
     */
    public interface CaptureDataCallBack extends AudioBaseCallBack {
        void onCaptureDataCallBack(byte[] data, int len);
    }

    /**
     * 类型 4：音频引擎内部错误信息
     */
    public interface ErrorInfoCallBack extends AudioBaseCallBack {
        void onErrorInfoCallBack(int errorCode, String errorInfo);
    }

    /**
     * 类型 5：混音（AMer）处理后的采集 PCM
     */
    public interface AMerDataCallBack extends AudioBaseCallBack {
        void onAMerDataCallBack(byte[] data, int len);
    }

    /**
     * 类型 6：预处理后的采集 PCM
     */
    public interface CaptureDataCallBackEx extends AudioBaseCallBack {
        void onCaptureDataCallBackEx(byte[] data, int len);
    }

    /**
     * 类型 7：混音后的 PCM
     */
    public interface MixDataCallBack extends AudioBaseCallBack {
        void onMixDataCallBack(byte[] data, int len);
    }

    /**
     * 类型 8：混音通道重采样后的 PCM
     */
    public interface ResampleDataCallBack extends AudioBaseCallBack {
        void onResampleDataCallBack(int channel, byte[] data, int len);
    }

    /**
     * 频谱回调：FFT 时为主频率，波形时为音量
     */
    public interface VisualizerDataCallBack extends AudioBaseCallBack {
        void onVisualizerDataCallBack(AudioEngineParam.VISUALIZER_CALLBACK_TYPE type, long value);
    }

    /**
     * 文件播放时正在播放的 PCM
     */
    public interface AudFileRefCB extends AudioBaseCallBack {
        void onAudFileRefCB(byte[] data, int len);
    }

    /**
     * 文件播放结束
     */
    public interface AudFilePlayEndCB extends AudioBaseCallBack {
        void onAudFilePlayEndCB();
    }
}
