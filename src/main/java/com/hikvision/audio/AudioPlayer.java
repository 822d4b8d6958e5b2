/*
 * Plays back encoded audio that arrives in chunks. inputData appends each chunk to a byte buffer
 * and slices it into decoder frames, as set by the audio type that initAudioFormat chose. It
 * decodes the frames through AudioCodec and writes the PCM to an AudioTrack, passing it also to an
 * optional callback and dump file. startPlay, stopPlay and closePlay move the player between
 * start, stop and release states, and most calls check that state first and return a negative code
 * when it does not fit. A separate mix path has the codec combine several channels and hand the
 * result back through putAmerDataToPlay onto the same track. Optional LoudnessEnhancer and
 * Visualizer effects attach to the track's audio session, and the Visualizer callbacks reduce each
 * capture to a single volume or peak-frequency number.
 */
package com.hikvision.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Registered as the listener of the Visualizer that startPlay or setVisualizer builds. Only one
 * capture kind is enabled there, and each callback also checks mVisualizerCallbackType before
 * reporting.
 */
class AudioPlayer implements Visualizer.OnDataCaptureListener{

    /**
     * Same value as AudioTrack.PLAYSTATE_PLAYING, the platform constant that putAmerDataToPlay
     * compares against directly.
     */
    public static final int PLAYSTATE_PLAYING = 3;
    private final String TAG = "AudioPlayer";
    /**
     * Created by startPlay only from the release state, replaced by changeSpeaker, and released
     * and set to null by closePlay or by a failed play call. The mix path writes to it only while
     * it is non-null.
     */
    private AudioTrack mAudioPlayer = null;//播放器
    private AudioCodec mAudioCodec = null;   //解码器操作类

    private AudioEngineCallBack.PlayDataCallBack mDataCallBack = null;

    private byte[] mDecOutBuffer = null; //解码输出的缓存数据
    private byte[] mDataBuffer = null; //输入的音频缓存数据
    private byte[] mDecInBuffer = null; //解码输入的缓存数据
    /**
     * startPlay allocates it at a fixed 10 KiB whatever the audio type. In RTP mode demuxAudioData
     * fills it, and the returned length is copied into mDataBuffer.
     */
    private byte[] mDemuxOutBuffer = null; //当输入的音频数据为RTP格式时，需要进行解析转换输出到mDataBuffer中
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 通道数为单通道
    //音频格式
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private final int ADTS_LENGTH = 7;      //ADTS头的长度
    /**
     * Set by initAudioFormat, and inputData picks its framing from it. Type 6 splits on ADTS
     * headers, 0 decodes each call's size from the front, and 5, 9, 10 and 11 decode each call's
     * bytes as one unit. All other types decode fixed blocks of mDecInBufferSize.
     */
    private int mAudioType = 1;
    private int mSampleRateInHz = 8000;    //采样率
    private int mBitRate = 48000; //比特率
    private int mDataBufferSize = 8000; //输入音频数据的缓存长度
    /**
     * initAudioFormat sets this for every known type except 0, which keeps whatever value it last
     * held.
     */
    private int mDecInBufferSize = 320; //解码输入的缓存数据长度
    /**
     * Number of valid bytes at the front of mDataBuffer. inputData appends at this index and,
     * after decoding, moves the leftover bytes to index 0 so the next call finds them at the
     * front. stopPlay and closePlay reset it to 0.
     */
    private int mDataBufferOffset = 0; //当前输入数据缓存的下标
    /**
     * Fill level right after appending. The ADTS scan uses it as a fixed end for its search while
     * mDataBufferOffset shrinks frame by frame.
     */
    private int mDataTotal = 0; //当前输入数据总长度
    private int mDecOutSize = 8000; //解码输出的缓存数据长度
    /**
     * Minimum AudioTrack buffer for the current rate in mono 16-bit PCM. changeSpeaker reuses it
     * for the replacement track.
     */
    private int mPlayBufferSize = 0;//播放器缓存的数据长度
    /**
     * When set, inputData first passes each chunk through the codec's demuxAudioData and buffers
     * the demuxed payload instead of the raw bytes.
     */
    private boolean mbRTPType = false;
    private int mAECType = 0; //0:不做任何处理  1：使用系统的回音消除

    //对讲模式类型，
    // 0：procedure for HALF_DUPLEX INTERCOM
    // 1：procedure for FULL_DUPLEX INTERCOM
    private int mIntercomType = 1;

    // dump音频数据相关
    private boolean mbDebug = false; //是否需要dump音频数据的开关，默认为false
    /**
     * Dump directory prefix. File names are appended to it without a separator, so a path given to
     * setWriteFileEx needs its trailing slash.
     */
    private String msAddr = "/sdcard/";
    /**
     * Each dump stream is opened lazily on its first write while dumping is on. closePlay closes
     * the input and decode dumps, and stopMix closes the mix dump.
     */
    private FileOutputStream mInputDump = null;
    private FileOutputStream mDecodeDump = null;
    private FileOutputStream mMixDump = null;

    /**
     * Requested enhancer state. The enhancer object itself can exist only while a track exists,
     * because it is built on the track's session id.
     */
    private boolean mbLoudnessEnhancer = false;
    LoudnessEnhancer mloudnessEnhancer = null;
    /**
     * setTargetGain takes millibels, so 8000 asks for 80 dB of gain.
     */
    private final int LOUDNESS_ENHANCER_VALUE = 8000;
    /**
     * setLoudnessEnhancer refuses below this API level, the level at which LoudnessEnhancer became
     * available.
     */
    private final int ANDROID_API_19  = 19;
    private int mCurAPIVersion = Build.VERSION.SDK_INT;

    //声音分析
    private boolean mbVisualizer = false;
    private Visualizer mVisualizer = null ;
    /**
     * Selects which capture the listener reports. It stays FFT until setVisualizer stores another
     * type, and startPlay reads it when it builds a visualizer.
     */
    private AudioEngineParam.VISUALIZER_CALLBACK_TYPE mVisualizerCallbackType = AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA;
    private AudioEngineCallBack.VisualizerDataCallBack mVisualizerDataCallBack = null;

    /**
     * Reduces one waveform capture to a single loudness figure and hands it to the visualizer
     * callback. Captures that arrive while FFT reporting is selected are ignored.
     */
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (mVisualizerCallbackType != AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_WAVEFORM_DATA)
        {
            return;
        }
        // A long is enough for the sum, because each squared term is at most 128² = 16384.
        long v = 0;
        for (int i = 0; i < bytes.length; i++) {
            v += Math.pow((bytes[i] & 0xFF) - 128, 2.0);
        }
        // Mean square of the samples in decibels; the waveform is 8-bit unsigned PCM with 128 as
        // silence. For example, every byte at 128±64 gives 4096 and 10·log10(4096) ≈ 36. All-128
        // bytes give negative infinity, which the cast turns into Long.MIN_VALUE. An empty array
        // gives NaN, which casts to 0.
        double volume = 10 * Math.log10((double) v / bytes.length);//计算音量
        if (null != mVisualizerDataCallBack)
        {
            mVisualizerDataCallBack.onVisualizerDataCallBack(AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_WAVEFORM_DATA,(long)volume);
        }

    }
    /**
     * Finds the FFT bin with the largest magnitude and reports the frequency of that bin. Nothing
     * is reported while waveform reporting is selected.
     */
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        if (mVisualizerCallbackType != AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA)
        {
            return;
        }
        // The capture is read as (real, imaginary) byte pairs, so n bytes give n/2 magnitudes.
        float[] magnitudes = new float[bytes.length / 2];
        int iMaxCount = 0;
        for (int i = 0; i < magnitudes.length; i++) {//计算FFT各频点幅值，取最大值所在频点
            int i2 =  i * 2;
            magnitudes[i] = (float)Math.hypot(bytes[i2], bytes[i2 + 1]);
            // A strict comparison keeps the first bin on ties. With an all-zero capture the result
            // stays at bin 0, reported as frequency 0.
            if (magnitudes[iMaxCount] < magnitudes[i])
            {
                iMaxCount = i;
            }
        }
        // Bin k of an n-byte capture maps to k·rate/n, with the rate in milliHertz as Visualizer
        // reports it. For 1024 bytes at 44100000, bin 10 gives 430664, about 430 Hz. The cast to
        // long comes first because 511·44100000 would overflow an int.
        long nFreq = (long) iMaxCount * samplingRate / bytes.length;
        if (null != mVisualizerDataCallBack)
        {
            mVisualizerDataCallBack.onVisualizerDataCallBack(AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA,nFreq);
        }
    }

    /**
     * Keeps the codec used for decoding, demuxing and mixing. No buffers or track are allocated
     * until startPlay.
     */
    public AudioPlayer(AudioCodec audioCodec) {
        mAudioCodec = audioCodec;
    }

    /**
     * Play and mix states are tracked separately in mPlayState and mMixState, and each starts at
     * its RELEASE value.
     */
    private enum AUDIO_PLAYER_STATUS {
        PLAY_STATUS_START,
        PLAY_STATUS_STOP,
        PLAY_STATUS_RELEASE,
        MIX_STATUS_START,
        MIX_STATUS_STOP,
        MIX_STATUS_RELEASE
    }
    private AUDIO_PLAYER_STATUS mPlayState = AUDIO_PLAYER_STATUS.PLAY_STATUS_RELEASE;

    /**
     * Upper bound on the channel indices that setMixSampleRate accepts. It stays 0 until
     * setMaxMixChannelNum is called, so every index is rejected before then.
     */
    private int mMaxMixChannelNum = 0;
    /**
     * Highest rate passed to setMixSampleRate. startMix uses it as the track rate unless
     * setAudioPlayParam has supplied one.
     */
    private int mMaxMixSamplerate = 0;
    /**
     * Set only by setAudioPlayParam, and nothing in this class clears it.
     */
    private boolean mbSetSamplerate = false;
    /**
     * Length of mMixSamplerate, which matches the upper bound of 4 in setMaxMixChannelNum.
     */
    private final int MAX_AMER_COUNT = 4;

    private AudioEngineCallBack.MixDataCallBack mMixDataCallBack = null;

    private int[] mMixSamplerate = new int[MAX_AMER_COUNT];
    private AUDIO_PLAYER_STATUS mMixState = AUDIO_PLAYER_STATUS.MIX_STATUS_RELEASE;

    /**
     * 开启音频播放(解码)
     *
     * @param audioType 音频编码类型
     */
    @TargetApi(19)
    public synchronized int startPlay(int audioType) {
        // A second start is refused. From STOP, the existing track is resumed and the decoder,
        // which stopPlay closed, is opened again. The track and buffers are built only from RELEASE.
        if (mPlayState == AUDIO_PLAYER_STATUS.PLAY_STATUS_START)
        {
            return -2147483634;
        }
        // Only this branch sizes buffers and builds a track. While a mix is running, format setup,
        // the decoder and the decode buffers are all skipped and only the track is made. inputData
        // then refuses data because its buffers are null.
        if (mPlayState == AUDIO_PLAYER_STATUS.PLAY_STATUS_RELEASE)
        {
            //不能配置采样律和比特律
            if (mMixState == AUDIO_PLAYER_STATUS.MIX_STATUS_START)
            {

            }
            else
            {
                // initAudioFormat must run before the buffers are allocated, since it sets their
                // sizes. It reads mBitRate, so setAudioPlayParam has to be called first. A type or
                // bit rate that it has no sizes for is refused.
                if (!initAudioFormat(audioType))
                {
                    return -2147483645;
                }
                // The decoder opens after the sizes are known and before any buffer is allocated.
                // If it fails, nothing has been allocated and the state stays RELEASE.
                int nRet = mAudioCodec.openAudioDecoder(audioType);
                if (nRet != 0)
                {
                    return nRet;
                }
                mDecInBuffer = new byte[mDecInBufferSize];
                mDecOutBuffer = new byte[mDecOutSize];
                mDataBuffer = new byte[mDataBufferSize];
                if (mDecInBuffer == null || mDecOutBuffer == null || mDataBuffer == null)
                {
                    return -2147483646;
                }
                mDemuxOutBuffer = new byte[10*1024];
                if (mDemuxOutBuffer == null)
                {
                    return -2147483646;
                }
            }


            // For a rate it cannot handle, getMinBufferSize returns a negative error code. The
            // AudioTrack constructor then throws IllegalArgumentException, which the catch below
            // turns into Integer.MIN_VALUE.
            mPlayBufferSize = AudioTrack.getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT);
            int sessionIdCopy = -1;
            try {
                // Full duplex without AEC passes the recorder's session id to the track so both
                // share one session. An id of -1 falls back to a track with its own session. Every
                // other combination builds a plain music-stream track.
                if (mIntercomType == 1) { //INTERCOM MODE FULL_DUPLEX方式
                    if (mAECType == 0)
                    {
                        sessionIdCopy = AudioRecoder.getSessionID();
                        if (sessionIdCopy == -1)
                        {
                            mAudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz,
                                    CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize, AudioTrack.MODE_STREAM);
                            Log.e(TAG, "Session id illegal");

                        }
                        else
                        {
                            mAudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz,
                                    CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize, AudioTrack.MODE_STREAM, sessionIdCopy);
                            Log.e(TAG, "IntercomType new AT with STREAM_VOICE_CALL with FULL_DUPLEX mode");
                        }
                    }
                    else
                    {
                        mAudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz,
                                CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize, AudioTrack.MODE_STREAM);
                        Log.e(TAG, "IntercomType new AT with STREAM_MUSIC with FULL_DUPLEX mode");
                    }

                } else if(mIntercomType == 0) { //INTERCOM MODE HALF_DUPLEX方式
                    mAudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz,
                            CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize, AudioTrack.MODE_STREAM);
                    Log.e(TAG, "IntercomType new AT with STREAM_MUSIC with HALF_DUPLEX mode");

                }else {
                    Log.e(TAG, "IntercomType err happen");
                    // Any intercom type other than 0 or 1 fails here before a track exists, so the
                    // state stays RELEASE.
                    return Integer.MIN_VALUE;
                }

            } catch (IllegalArgumentException e) {
                Log.i(TAG, "new AudioTrack exception: " + e.toString());
                return Integer.MIN_VALUE;
            }

            mAudioPlayer.setStereoVolume(1.0f, 1.0f); // play to maximum at once
        }
        else if (mMixState != AUDIO_PLAYER_STATUS.MIX_STATUS_START)
        {
            int nRet = mAudioCodec.openAudioDecoder(audioType);
            if (nRet != 0)
            {
                return nRet;
            }
        }

        try {
            mAudioPlayer.play();
        } catch (IllegalStateException e) {
            Log.i(TAG, "AudioTrack play exception: " + e.toString());
            // If play fails, the track is released, its reference dropped and the state unchanged.
            mAudioPlayer.release();
            mAudioPlayer = null;
            return -2147483639;
        }
        // The enhancer is added only without system AEC, and only once. It persists across stop
        // and start, and closePlay releases it with the track. The gain is set in millibels.
        if ((mbLoudnessEnhancer) && (mAECType == 0) && (mloudnessEnhancer == null))
        {
            mloudnessEnhancer = new LoudnessEnhancer(mAudioPlayer.getAudioSessionId());
            mloudnessEnhancer.setEnabled(true);
            mloudnessEnhancer.setTargetGain(LOUDNESS_ENHANCER_VALUE);
        }

        // stopPlay releases the visualizer, so it is rebuilt on every start while the flag is on.
        // It uses the callback type last stored by setVisualizer.
        if (mbVisualizer && mVisualizer == null) {
            mVisualizer =  new Visualizer(mAudioPlayer.getAudioSessionId());
            // Uses the largest capture size allowed here. setVisualizer uses a quarter of it.
            mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            boolean bWaveform = false;
            boolean bFft = false;
            if (mVisualizerCallbackType == AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA)
            {
                bFft = true;
            }
            else
            {
                bWaveform = true;
            }
            // The capture rate is half the maximum, in milliHertz like all Visualizer rates. Only
            // the selected capture kind is enabled, so only one listener method fires.
            mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate()/2, bWaveform, bFft);
            mVisualizer.setEnabled(true);
        }
        // The state becomes START only after play succeeds and the effects are set up. Every
        // earlier return leaves the state as it was.
        mPlayState = AUDIO_PLAYER_STATUS.PLAY_STATUS_START;
        return 0;
    }

    /**
     * change speaker to stream_music or stream_call
     * @param speakerType : 0-STREAM_VOICE_CALL  1-STREAM_MUSIC
     */
    public synchronized int changeSpeaker(int speakerType){

        // Works only while playing. It builds a new track with the same format on the chosen
        // stream (0 for voice call, 1 for music), releases the one it replaces and starts it. Any
        // other value returns an error.
        if (mPlayState != AUDIO_PLAYER_STATUS.PLAY_STATUS_START)
        {
            return -2147483634;
        }
        // The old track is kept until its replacement is built. If the constructor fails, the
        // current track stays in place and keeps playing.
        AudioTrack replaced = mAudioPlayer;

        switch (speakerType){
            case 0:
                try {
                    mAudioPlayer = new AudioTrack(AudioManager.STREAM_VOICE_CALL, mSampleRateInHz,
                            CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize, AudioTrack.MODE_STREAM);
                    } catch (IllegalArgumentException e) {
                    Log.i(TAG, "new AudioTrack exception: " + e.toString());
                    return Integer.MIN_VALUE;
                }
                break;

            case 1:
                try {
                    mAudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRateInHz,
                            CHANNEL_CONFIG, AUDIO_FORMAT, mPlayBufferSize, AudioTrack.MODE_STREAM);
                    } catch (IllegalArgumentException e) {
                    Log.i(TAG, "new AudioTrack exception: " + e.toString());
                    return Integer.MIN_VALUE;
                }
                break;
            default:
                return -2147483645;
        }
        // The old track is released before the new one starts playing, so the two never play at
        // once.
        if (replaced != null) {
            replaced.release();
        }

        try {
            mAudioPlayer.play();
        } catch (IllegalStateException e) {
            Log.i(TAG, "AudioTrack play exception: " + e.toString());
            mAudioPlayer.release();
            mAudioPlayer = null;
            return -2147483639;
        }

        return 0;
    }

    /**
     * 停止音频播放(解码)
     */
    public synchronized int stopPlay() {
        // Only a running player can stop. Pause followed by flush drops the queued PCM but keeps
        // the track for a later startPlay.
        if (mPlayState != AUDIO_PLAYER_STATUS.PLAY_STATUS_START)
        {
            return -2147483634;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
            mAudioPlayer.flush();
        }
        if (mAudioCodec != null)
        {
            mAudioCodec.closeAudioDecoder();
        }

        // The loudness enhancer stays attached across stop. Only the visualizer is released here.
        if (mbVisualizer && mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }

        // Buffered but undecoded bytes are discarded, so a restart begins with an empty input
        // buffer.
        mDataBufferOffset = 0;
        mPlayState = AUDIO_PLAYER_STATUS.PLAY_STATUS_STOP;
        return 0;
    }

    /**
     * 关闭音频播放(解码)
     */
    public synchronized int closePlay() {
        // Calling this on a released player does nothing and succeeds. From START or STOP it tears
        // everything down to RELEASE.
        if (mPlayState == AUDIO_PLAYER_STATUS.PLAY_STATUS_RELEASE)
        {
            return 0;
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.flush();
            mAudioPlayer.stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }

        // The dump files are closed here only while the write-file switch is still on. The mix
        // dump is left to stopMix.
        if (mbDebug)
        {
            try {
                if (mInputDump != null)
                {
                    mInputDump.close();
                    mInputDump = null;
                }
                if(mDecodeDump != null)
                {
                    mDecodeDump.close();
                    mDecodeDump = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The data callback is cleared, so it has to be set again after every close.
        mDataCallBack = null;
        mDecOutBuffer = null;
        mDecInBuffer = null;
        mDataBuffer = null;
        mDataBufferOffset = 0;
        mDemuxOutBuffer = null;
        // The enhancer goes with the track; with its flag still on, startPlay builds a new one.
        if (mloudnessEnhancer != null)
        {
            mloudnessEnhancer.setEnabled(false);
            mloudnessEnhancer.release();
            mloudnessEnhancer = null;
        }

        if (mbVisualizer && mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }

        // The AEC type also goes back to 0, so setAECType must be called again before the next
        // startPlay if AEC is wanted.
        mPlayState = AUDIO_PLAYER_STATUS.PLAY_STATUS_RELEASE;
        mAECType = 0;
        return 0;
    }

    /**
     * 音频播放(解码)输入数据接口
     *
     * @param encoded_data 输入的音频数据指针
     * @param encoded_size 音频数输入的据长度指针
     * @param isSilence 是否是静音
     */
    public synchronized int inputData(byte[] encoded_data, int encoded_size,boolean isSilence) {
        if (mPlayState != AUDIO_PLAYER_STATUS.PLAY_STATUS_START)
        {
            return -2147483634;
        }
        if (encoded_size <= 0 || encoded_data == null) {
            return -2147483645;
        }
        // The buffers are null when startPlay built the track while a mix was running.
        if (mDecInBuffer == null || mDecOutBuffer == null
                || mDataBuffer == null || mDemuxOutBuffer == null) {
            return -2147483644;
        }

        // The dump records the chunk as received, before any RTP demuxing.
        if (mbDebug) {
            try {
                if (mInputDump == null)
                {
                    mInputDump = new FileOutputStream(msAddr + "AudioEngine_InputData.data");
                }
                if (mInputDump != null)
                {
                    mInputDump.write(encoded_data, 0, encoded_size);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int nRet = 0;
        //判断缓冲区是否能放满下数据，放不满则返回错误标示数据丢失
        if (mDataBufferOffset + encoded_size > mDataBuffer.length) {
            return -2147483631;
        }

        //如果是RTP，先解析成普通格式再输出
        if(mbRTPType)
        {
            // From here on encoded_size holds the demuxed length, so every later step in this call
            // works with the payload size.
            encoded_size = mAudioCodec.demuxAudioData(encoded_data, encoded_size, mDemuxOutBuffer);
            System.arraycopy(mDemuxOutBuffer, 0, mDataBuffer, mDataBufferOffset, encoded_size);
        }
        else
        {
            System.arraycopy(encoded_data, 0, mDataBuffer, mDataBufferOffset, encoded_size);
        }
        mDataBufferOffset += encoded_size;
        mDataTotal = mDataBufferOffset;

        // On the ADTS path the code scans for a sync word, reads the frame length and decodes each
        // complete frame. An incomplete trailing frame stays buffered for the next call.
        if (mAudioType == 6)
        {
            int i = 0;
            int nPtr = 0;
            int nFrameLen = 0;
            while (mDataBufferOffset >= ADTS_LENGTH) {
                //查找ADTS同步头
                for (i = nPtr; i < mDataTotal - 2; i++) {
                    if (mDataBuffer[i] == (byte) 0xFF
                            && (mDataBuffer[i + 1] == (byte) 0xF9 || mDataBuffer[i + 1] == (byte) 0xF1)) {
                        break;
                    }
                }
                // When no sync word is found, every buffered byte is dropped.
                if (i == mDataTotal - 2)
                {
                    mDataBufferOffset = 0;
                    break;
                }
                // Skipping from nPtr to a sync word at i removes i - nPtr bytes from the count.
                // For example, with 100 bytes and the header at index 3, the offset drops to 97.
                mDataBufferOffset += nPtr - i;
                nPtr = i;
                // A sync word without a whole header after it waits for the next call.
                if (mDataBufferOffset < ADTS_LENGTH) {
                    break;
                }
                // The 13-bit ADTS frame length, which includes the header, spans the low 2 bits of
                // byte 3, all of byte 4 and the top 3 bits of byte 5. Bytes 0x01, 0x02, 0x40 give
                // 2048 + 16 + 2 = 2066.
                nFrameLen = (mDataBuffer[nPtr + 3] & 0x3) << 11;
                nFrameLen |= (mDataBuffer[nPtr + 4] & 0xff) << 3;
                nFrameLen |= (mDataBuffer[nPtr + 5] & 0xe0) >> 5;
                // A frame shorter than the 7-byte header, or longer than the decoder input buffer,
                // fails the whole call, and what is buffered is dropped, as on a decode failure.
                if ((nFrameLen < 7) || (nFrameLen > mDecInBufferSize)){
                    mDataBufferOffset = 0;
                    return -2147483630;
                }
                // The frame is not complete yet, so the loop stops and the frame is kept for the
                // next call.
                if (nFrameLen > mDataBufferOffset) {
                    break;
                }
                // The whole frame, header included, goes to the decoder.
                System.arraycopy(mDataBuffer, nPtr, mDecInBuffer, 0, nFrameLen);
                nRet = mAudioCodec.decodeAudioData(mDecInBuffer, nFrameLen, mDecOutBuffer, false);
                if (nRet < 0)
                {
                    mDataBufferOffset = 0;
                    return -2147483640;
                }
                if (mbDebug) {
                    try {
                        if (mDecodeDump == null)
                        {
                            mDecodeDump = new FileOutputStream(msAddr + "AudioEngine_Audiotrack.pcm");
                        }
                        if (mDecodeDump != null)
                        {
                            mDecodeDump.write(mDecOutBuffer, 0, nRet);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                // The callback runs before the track write and is skipped when the decoder
                // produced no output.
                if (null != mDataCallBack && nRet > 0)
                {
                    mDataCallBack.onPlayDataCallBack(mDecOutBuffer, nRet);
                }

                if(mAudioPlayer != null)
                {
                    mAudioPlayer.write(mDecOutBuffer, 0, nRet);
                }
                else
                {
                    return -2147483645;
                }
                nPtr += nFrameLen;
                mDataBufferOffset -= nFrameLen;
            }
            // Moves the leftover bytes, which start at nPtr, to the front. After a full drop the
            // offset is 0 and nothing moves.
            System.arraycopy(mDataBuffer, nPtr, mDataBuffer, 0, mDataBufferOffset);
        } else if (mAudioType == 0) {
            if (encoded_size > 8000) {
                return -2147483631;
            }
            if (isSilence) { //静音帧只解码，不播放
                nRet = mAudioCodec.decodeAudioData(mDataBuffer, encoded_size, mDecOutBuffer, true);
                // A silent frame is decoded but is neither written to the track nor sent to the
                // callback. Its bytes are then removed from the front.
                mDataBufferOffset -= encoded_size;
                System.arraycopy(mDataBuffer, encoded_size, mDataBuffer, 0,
                        mDataBufferOffset);
            } else {
                nRet = mAudioCodec.decodeAudioData(mDataBuffer, encoded_size, mDecOutBuffer, true);
                if (nRet < 0)
                {
                    mDataBufferOffset = 0;
                    return -2147483640;
                }
                if (mbDebug) {
                    try {
                        if (mDecodeDump == null)
                        {
                            mDecodeDump = new FileOutputStream(msAddr + "AudioEngine_Audiotrack.pcm");
                        }
                        if (mDecodeDump != null)
                        {
                            mDecodeDump.write(mDecOutBuffer, 0, nRet);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The number of bytes the track accepted is also the number of bytes removed from
                // the front of mDataBuffer.
                int ret = mAudioPlayer.write(mDecOutBuffer, 0, nRet);
                if (ret < 0) {
                    mDataBufferOffset = 0;
                    return -2147483640;
                }

                mDataBufferOffset -= ret;
                System.arraycopy(mDataBuffer, ret, mDataBuffer, 0, mDataBufferOffset);
                // Here the callback runs after the track write, while on the ADTS path it runs
                // before.
                if (null != mDataCallBack)
                {
                    mDataCallBack.onPlayDataCallBack(mDecOutBuffer, nRet);
                }
            }
        } else if (mAudioType == 5
                || mAudioType == 9
                || mAudioType == 10
                || mAudioType == 11
            )
        {
            // These types treat each call's bytes as one unit. They decode encoded_size bytes from
            // the front and then remove exactly those bytes.
            nRet = mAudioCodec.decodeAudioData(mDataBuffer, encoded_size, mDecOutBuffer, false);
            if (nRet < 0)
            {
                mDataBufferOffset = 0;
                return -2147483640;
            }
            if (mbDebug) {
                try {
                    if (mDecodeDump == null)
                    {
                        mDecodeDump = new FileOutputStream(msAddr + "AudioEngine_Audiotrack.pcm");
                    }
                    if (mDecodeDump != null)
                    {
                        mDecodeDump.write(mDecOutBuffer, 0, nRet);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            if (null != mDataCallBack) {
                mDataCallBack.onPlayDataCallBack(mDecOutBuffer, nRet);
            }
            mAudioPlayer.write(mDecOutBuffer, 0, nRet);
            mDataBufferOffset -= encoded_size;

            System.arraycopy(mDataBuffer, encoded_size, mDataBuffer, 0, mDataBufferOffset);
        }
        else
        {
            // The remaining types cut the buffer into blocks of mDecInBufferSize. For example, 700
            // bytes with 320-byte blocks decode 2 blocks and leave 60 bytes, which move to the
            // front for the next call.
            int nLen = mDataBufferOffset / mDecInBufferSize;
            for (int i = 0; i < nLen; i++) {
                System.arraycopy(mDataBuffer, i * mDecInBufferSize, mDecInBuffer, 0, mDecInBufferSize);
                nRet = mAudioCodec.decodeAudioData(mDecInBuffer, mDecInBufferSize, mDecOutBuffer,false);
                if (nRet < 0) {
                    mDataBufferOffset = 0;
                    return -2147483640;
                }
                if (mbDebug) {
                    try {
                        if (mDecodeDump == null)
                        {
                            mDecodeDump = new FileOutputStream(msAddr + "AudioEngine_Audiotrack.pcm");
                        }
                        if (mDecodeDump != null)
                        {
                            mDecodeDump.write(mDecOutBuffer, 0, nRet);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                if (null != mDataCallBack) {
                    mDataCallBack.onPlayDataCallBack(mDecOutBuffer, nRet);
                }
                mAudioPlayer.write(mDecOutBuffer, 0, nRet);
                mDataBufferOffset -= mDecInBufferSize;
            }

            System.arraycopy(mDataBuffer, nLen * mDecInBufferSize, mDataBuffer, 0, mDataBufferOffset);
        }
        return 0;
    }

    /**
     * 音频播放(解码)设置音频播放参数
     *
     * @param param 音频播放配置参数
     */
    public void setAudioPlayParam(AudioCodecParam param) {
        // Only stores the values. Rate and bit rate take effect at the next startPlay from
        // RELEASE, and the flag makes startMix keep this rate instead of the highest mix rate.
        mSampleRateInHz = param.nSampleRate;
        mBitRate = param.nBitRate;
        mbSetSamplerate = true;
    }

    /**
     * 初始化音频格式
     *
     * @param audioType
     */
    protected boolean initAudioFormat(int audioType) {
        // Maps the type to the decoder input frame size, the output size and, for some types, the
        // data buffer size. It returns false for an unknown type or bit rate, but mAudioType has
        // already been updated by then. Types that leave mDataBufferSize alone keep its last
        // value, which is 8000 on a fresh player.
        mAudioType = audioType;
        if (2 == audioType
                || 1 == audioType) {
            mDecInBufferSize = AudioCodec.G711_ENC_SIZE;
            mDecOutSize = AudioCodec.G711_DEC_SIZE;
        } else if (3 == audioType) {
            // For type 3 the input frame is 40 ms at the bit rate. For example, 16000 bit/s × 0.04
            // s = 640 bits = 80 bytes.
            switch (mBitRate) {
                case 16000:
                    mDecInBufferSize = 80;
                    break;
                case 24000:
                    mDecInBufferSize = 120;
                    break;
                case 32000:
                    mDecInBufferSize = 160;
                    break;
                default:
                    return false;
            }
            mDecOutSize = AudioCodec.G722_DEC_SIZE;
        } else if (7 == audioType) {
            mDecInBufferSize = AudioCodec.G723_ENC_SIZE;
            mDecOutSize = AudioCodec.G723_DEC_SIZE;
        } else if (4 == audioType) {
            mDecInBufferSize = AudioCodec.G726_ENC_SIZE;
            mDecOutSize = AudioCodec.G726_DEC_SIZE;
        } else if (8 == audioType) {
            mDecInBufferSize = AudioCodec.G729_ENC_SIZE;
            mDecOutSize = AudioCodec.G729_DEC_SIZE;
        }
        else if (6 == audioType) {
            // inputData rejects any ADTS frame longer than this 4096-byte input size.
            mDecInBufferSize = 4096;
            mDecOutSize = 8192;
            mDataBufferSize = 100 * 1024;
        }
        else if (5 == audioType) {

            mDecInBufferSize = AudioCodec.MPEG2_ENC_SIZE;
            mDecOutSize = AudioCodec.MPEG2_DEC_SIZE;
            mDataBufferSize = 115200;
        }else if (9 == audioType ) {
            mDecInBufferSize = AudioCodec.OPUS_ENC_SIZE;
            mDecOutSize = AudioCodec.OPUS_DEC_SIZE;
            mDataBufferSize = 100 * 1024;
        }
        else if (10 == audioType ) {
            mDecInBufferSize = 2048;
            mDecOutSize = 4096;
            mDataBufferSize = 100 * 1024;
        }
        else if (12 == audioType) {
            // For type 12 the input frame is 20 ms at the bit rate. For example, 64000 bit/s ×
            // 0.02 s = 1280 bits = 160 bytes.
            switch (mBitRate) {
                case 64000:
                    mDecInBufferSize = 160;
                    break;
                case 56000:
                    mDecInBufferSize = 140;
                    break;
                case 48000:
                    mDecInBufferSize = 120;
                    break;
                default:
                    return false;
            }
            mDecOutSize = 1280;
        } else if (11 == audioType) {
            mDecInBufferSize = 2048;
            mDecOutSize = 30 * 1024;
            mDataBufferSize = 100 * 1024;
        } else if (0 == audioType) {
            // inputData decodes up to 8000 bytes of a call at once.
            mDecOutSize = 8000;
            mDataBufferSize = 8000;
        } else {
            return false;
        }
        return true;
    }

    /**
     * 设置音频(解码)回调函数指针
     *
     * @param callBack
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.PlayDataCallBack callBack) {
        // inputData calls this callback with the decoded PCM, on the thread that calls inputData.
        mDataCallBack = callBack;
    }

    /**
     * 设置音频(解码)错误信息回调函数指针
     *
     * @param callBack
     */
    public synchronized void setErrorInfoCallBack(AudioEngineCallBack.ErrorInfoCallBack callBack) {
    }

    /**
     * 设置音频混音回调函数指针
     *
     * @param callBack
     */
    public synchronized void setMixDataCallBack(AudioEngineCallBack.MixDataCallBack callBack) {
        // Receives each mixed chunk in putAmerDataToPlay, even when no track exists.
        mMixDataCallBack = callBack;
    }

    public void setRTPType(boolean bRtp){
        // Takes effect on the next inputData call, whatever the play state.
        mbRTPType = bRtp;
    }

    public int setAECType(int aecType){
        // Refused while playing, because startPlay reads the AEC type to choose the track's
        // session and whether to add the enhancer.
        if (mPlayState == AUDIO_PLAYER_STATUS.PLAY_STATUS_START)
        {
            return -2147483634;
        }
        mAECType = aecType;
        return 0;
    }

    /**
     * 设置对讲类型
     * @param intercomType
     */
    public int setIntercomType(int intercomType){
        // Accepted at any time, but only startPlay from RELEASE reads it. Values other than 0 or 1
        // fail there.
        mIntercomType = intercomType;
        Log.e(TAG, "AudioPlay setIntercomType nType:%d" + intercomType);
        return 0;
    }

    // 设置是否需要打开写文件开关
    public void setWriteFile(boolean bNeed){
        // Dump files open lazily on the next write while the switch is on.
        mbDebug = bNeed;
    }

    public void setWriteFileEx(boolean bNeed, String sFilePath){
        mbDebug = bNeed;
        msAddr = sFilePath;
    }

    @TargetApi(19)
    public synchronized int setLoudnessEnhancer(boolean ballow) {
        // The checks run in order: API level, then AEC, then no change. While system AEC is on,
        // the enhancer can be neither turned on nor off.
        if(Build.VERSION.SDK_INT < ANDROID_API_19)
        {
            return -2147483623;
        }
        else if(mAECType == 1)
        {
            return -2147483647;
        }
        else if (mbLoudnessEnhancer == ballow)
        {
            return -2147483634;
        }

        if (ballow) {
            // Without a track only the flag is stored, and startPlay creates the enhancer later if
            // AEC is still off.
            if (mAudioPlayer != null
                    && mloudnessEnhancer == null) {
                mloudnessEnhancer = new LoudnessEnhancer(mAudioPlayer.getAudioSessionId());
                mloudnessEnhancer.setEnabled(true);
                mloudnessEnhancer.setTargetGain(LOUDNESS_ENHANCER_VALUE);
            }
        }
        else
        {
            if (mloudnessEnhancer != null)
            {
                mloudnessEnhancer.setEnabled(false);
                mloudnessEnhancer.release();
                mloudnessEnhancer = null;
            }
        }
        mbLoudnessEnhancer = ballow;
        return 0;
    }

    //声音分析
    public synchronized int setVisualizer(boolean ballow, AudioEngineParam.VISUALIZER_CALLBACK_TYPE type,AudioEngineCallBack.VisualizerDataCallBack visualizerDataCallBack) {
        // A call with the same on/off state is refused even when the type or callback differ.
        if (mbVisualizer == ballow)   {
            return -2147483634;
        }
        if (ballow) {
            // Without a track only the settings are stored, and startPlay builds the visualizer on
            // its next start.
            if (mAudioPlayer != null && null == mVisualizer) {
                mVisualizer = new Visualizer(mAudioPlayer.getAudioSessionId());
                mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]/4);

                boolean bWaveform = false;
                boolean bFft = false;
                if (type == AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA)
                {
                    bFft = true;
                }
                else
                {
                    bWaveform = true;
                }
                mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, bWaveform, bFft);
                mVisualizer.setEnabled(true);
                int nSampleRate = mVisualizer.getSamplingRate();
                int nCaptureSize = mVisualizer.getCaptureSize();
                int nCaptureRate = Visualizer.getMaxCaptureRate();
                int[] nCaptureSizeRange = Visualizer.getCaptureSizeRange();
                for (int i = 0; i < nCaptureSizeRange.length; i++)
                {
                    Log.e(TAG, "setVisualizer nCaptureSizeRange[" +i+"]=" + nCaptureSizeRange[i] + ",nSampleRate:" + nSampleRate + ",nCaptureSize" + nCaptureSize+",nCaptureRate:"+nCaptureRate);
                }
            }
        }
        else
        {
            if (null != mVisualizer)
            {
                mVisualizer.setEnabled(false);
                mVisualizer.release();
                mVisualizer = null;
            }
        }
        // The type and callback are stored even when turning the visualizer off.
        mbVisualizer = ballow;
        mVisualizerCallbackType = type;
        mVisualizerDataCallBack = visualizerDataCallBack;
        return 0;
    }

    /**
     * 设置最大混音通道
     * @param maxChannelNum 最大混音通道数，必须满足 2 <= maxChannelNum <= 4
     * @note 需要在setMixSampleRate接口被调用前被调用
     */
    public int setMaxMixChannelNum(int maxChannelNum){
        // Accepts values from 2 to 4, so an index never exceeds the four slots of mMixSamplerate.
        if (maxChannelNum <= 1 || maxChannelNum > 4)
        {
            return -2147483645;
        }
        mMaxMixChannelNum = maxChannelNum;
        return 0;
    }

    /**
     * 设置对应混音通道的音频采样率
     * @param param 采样率信息
     * @param mixChannel 伴音通道号(从0开始)
     */
    public int setMixSampleRate(AudioCodecParam param, int mixChannel){
        // The index must be below the channel count set earlier. mMaxMixSamplerate only grows, so
        // rates of 8000, then 16000, then 8000 leave it at 16000.
        if(mixChannel >= mMaxMixChannelNum || mixChannel < 0)
        {
            return -2147483645;
        }
        mMixSamplerate[mixChannel] = param.nSampleRate;
        if (mMixSamplerate[mixChannel] > mMaxMixSamplerate)
        {
            mMaxMixSamplerate = mMixSamplerate[mixChannel];
        }
        return 0;
    }

    /**
     * 混音数据输入
     * @param mixChannel 伴音通道号(从0开始)
     * @param pMixAudioDataBegin 伴音数据
     * @param nDataLen 伴音数据长度
     * @param isSilence 为false时不输入数据
     */
    public int inputMixChannelData(int mixChannel, byte[] pMixAudioDataBegin, int nDataLen,boolean isSilence){
        // Not synchronized. Data is forwarded straight to the codec once mixing has started.
        if (mMixState != AUDIO_PLAYER_STATUS.MIX_STATUS_START ||
                mAudioCodec == null)
        {
            return -2147483634;
        }
        if (nDataLen <= 0 || pMixAudioDataBegin == null)
        {
            return -2147483645;
        }
        if (!isSilence)
        {
            return 0;
        }
        int nRet = mAudioCodec.inputMixChannelData(mixChannel, pMixAudioDataBegin, nDataLen,isSilence);
        if (nRet != 0)
        {
            return nRet;
        }
        return 0;
    }

    /**
     * Mixed PCM delivered by the codec after startMix. The track is restarted whenever it is not
     * playing. With the write-file switch on, every chunk is also written to a fixed file, which
     * stopMix closes.
     */
    public void putAmerDataToPlay(byte[] rDataBegin, int dataLength){

        if (rDataBegin == null || dataLength < 0)
        {
            return;
        }

        // The callback runs before the track check, so it receives the data even when no track
        // exists.
        if (mMixDataCallBack != null)
        {
            mMixDataCallBack.onMixDataCallBack(rDataBegin, dataLength);
        }
        if (mAudioPlayer != null)
        {

            if (mbDebug) {
                try {
                    if (mMixDump == null)
                    {
                        mMixDump = new FileOutputStream("/sdcard/audiotrack.pcm");
                    }
                    if (mMixDump != null)
                    {
                        mMixDump.write(rDataBegin, 0, dataLength);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // play is called again whenever the track has been paused, for example by stopPlay or
            // stopMix.
            if (mAudioPlayer.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
            {
                mAudioPlayer.play();
            }

            mAudioPlayer.write(rDataBegin, 0, dataLength);
        }
    }

    /**
     * 开始混音
     */
    public int startMix(){
        // Not synchronized, unlike stopMix. The rate and this player are passed to the codec's
        // startMix.
        if (mAudioCodec == null || mMixState == AUDIO_PLAYER_STATUS.MIX_STATUS_START)
        {
            return -2147483634;
        }
        if (!mbSetSamplerate)
        {
            // Without setAudioPlayParam, the shared rate field becomes the highest mix channel
            // rate, which is 0 if setMixSampleRate was never called. startPlay later builds tracks
            // from this rate.
            mSampleRateInHz = mMaxMixSamplerate;
        }
        int nRet = mAudioCodec.startMix(mSampleRateInHz, this);
        if (nRet != 0)
        {
            return nRet;
        }
        // The state becomes START only after the codec accepts the start.
        mMixState = AUDIO_PLAYER_STATUS.MIX_STATUS_START;
        return 0;
    }

    /**
     * 停止混音
     */
    public synchronized int stopMix(){
        if (mMixState != AUDIO_PLAYER_STATUS.MIX_STATUS_START)
        {
            return -2147483634;
        }
        // Pausing and flushing the shared track also stops any normal playback on it. The track
        // itself is kept.
        if (mAudioPlayer != null) {
            mAudioPlayer.pause();
            mAudioPlayer.flush();
        }
        if (mAudioCodec != null)
        {
            mAudioCodec.stopMix();
        }
        if (mMixDump != null) {
            try {
                mMixDump.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMixDump = null;
        }

        // startMix accepts every state except START, so mixing can be started again from here.
        mMixState = AUDIO_PLAYER_STATUS.MIX_STATUS_STOP;
        return 0;
    }
}
