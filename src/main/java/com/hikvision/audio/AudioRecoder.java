/*
 * Captures mono 16-bit PCM from AudioRecord on its own thread and passes each frame through
 * callbacks, AudioCodec preprocessing, encoding and optional RTP packing before handing the result
 * to RecordDataCallBack. startRecord opens the encoder, builds and starts the recorder, then
 * starts the thread. stopRecord clears the volatile flag, waits for the thread outside the lock,
 * and only then releases the recorder and encoder. closeRecord also drops the dump files, the
 * callbacks and the AEC choice. Each frame runs under the object monitor, the same lock every
 * setter takes, so settings change only between frames.
 */
package com.hikvision.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

class AudioRecoder {

    private final String TAG = "AudioRecoder";
    private AudioRecord mAudioRecord = null; //录音器
    private AudioCodec mAudioCodec = null;   //编码器操作类
    /**
     * Created only when mAECType is 1 and the platform offers the effect; it is released before
     * the recorder.
     */
    private AcousticEchoCanceler mEchoCanceler = null;
    /**
     * Set by startRecord, then taken and cleared by stopRecord under the lock, so only one caller
     * joins it.
     */
    private Thread mRecordThread = null;

    private AudioEngineCallBack.RecordDataCallBack mRecordDataCallBack = null;
    private AudioEngineCallBack.CaptureDataCallBack mCaptureDataCallBack = null;
    private AudioEngineCallBack.AMerDataCallBack mAMerDataCallBack = null;
    private AudioEngineCallBack.CaptureDataCallBackEx mCaptureDataCallBackEx = null;

    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO; // 通道数为单通道
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Extra bytes the mux buffer holds beyond one PCM frame for RTP packing.
     */
    private final int RTP_HEAD_LENGTH = 12;

    /**
     * Read only when startRecord builds the AudioRecord, so changes apply to the next session.
     */
    private int mSampleRateInHz = 8000;    //采样率
    /**
     * Ignored while mAECType is 1, because VOICE_COMMUNICATION is used instead.
     */
    private int mAudioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Read under the lock for each frame, so a switch applies from the next frame.
     */
    private boolean mbRTPType = false;
    private int mAECType = 0; //0:不做任何处理  1：使用系统的回音消除
    /**
     * Volatile because captureLoop reads it outside the lock before each blocking read.
     */
    private volatile boolean mbRecording = false;

    // dump音频数据相关
    private boolean mbDebug = false;
    /**
     * Joined to the dump file names by plain concatenation, so it must end with a path separator.
     */
    private String msAddr = "/sdcard/";
    /**
     * Opened lazily by writeDebug and kept open across sessions until closeRecord.
     */
    private FileOutputStream mCaptureDump = null;
    private FileOutputStream mEncodeDump = null;

    /**
     * 正在录音的 AudioRecord 的会话 ID，没有时为 -1；全双工时播放器加入此会话
     */
    private static volatile int sSessionID = -1;

    public AudioRecoder(AudioCodec audioCodec) {
        mAudioCodec = audioCodec;
    }

    public static int getSessionID() {
        return sSessionID;
    }

    /**
     * 开启录音(编码)
     *
     * @param codecType 音频编码类型
     */
    public synchronized int startRecord(int codecType) {
        // Refuses a second start; stopRecord returns the same code when idle, and setAECType
        // returns it while recording.
        if (mbRecording) {
            return -2147483634;
        }
        // The encoder is opened first; if that fails, nothing else has been created yet, so its
        // code is returned as is.
        int nRet = mAudioCodec.openAudioEncoder(codecType);
        if (nRet != 0) {
            return nRet;
        }
        // One frame is the size of each read and the amount each encode consumes.
        final int frameSize = pcmFrameSize(codecType);
        // The recorder buffer holds at least two frames: for example, a 1280-byte minimum with a
        // 320-byte frame stays 1280, while a 1024-byte frame raises it to 2048.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT), frameSize * 2);
        try {
            // 使用系统回音消除时以通话方式采集
            int source = mAECType == 1 ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : mAudioSource;
            mAudioRecord = new AudioRecord(source, mSampleRateInHz, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize);
            mAudioRecord.startRecording();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.i(TAG, "AudioRecord start exception: " + e.toString());
            // Frees a recorder that was built but failed to start, and resets the session ID.
            releaseRecord();
            return -2147483639;
        }
        // create may return null; recording then continues on the communication source without the
        // effect.
        if (mAECType == 1 && AcousticEchoCanceler.isAvailable()) {
            mEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
            if (mEchoCanceler != null) {
                mEchoCanceler.setEnabled(true);
            }
        }
        // Published before the thread starts and cleared again in releaseRecord.
        sSessionID = mAudioRecord.getAudioSessionId();
        // Must be true before the thread starts, because captureLoop exits as soon as it sees
        // false.
        mbRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // frameSize is captured as final, so the thread sizes its buffers for the codec
                // chosen here.
                captureLoop(frameSize);
            }
        }, "AudioRecoder");
        mRecordThread.start();
        return 0;
    }

    /**
     * 停止录音(编码)
     */
    public int stopRecord() {
        Thread thread;
        synchronized (this) {
            if (!mbRecording) {
                return -2147483634;
            }
            // The flag is cleared and the thread handed off under the lock, so a concurrent stop
            // sees the idle state and returns early.
            mbRecording = false;
            thread = mRecordThread;
            mRecordThread = null;
        }
        // The join happens outside the lock because captureLoop takes this monitor for every frame
        // and would otherwise block forever. A stop issued from a callback on the capture thread
        // skips the join, since a thread can't wait for itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and goes on to release.
                Thread.currentThread().interrupt();
            }
        }
        // On the normal path the loop has already finished, so releasing here doesn't pull the
        // recorder or encoder out from under it.
        synchronized (this) {
            releaseRecord();
            mAudioCodec.closeAudioEncoder();
        }
        return 0;
    }

    /**
     * 关闭录音(编码)
     */
    public int closeRecord() {
        // Stops first when still recording, so the thread has ended before the dump files close.
        if (mbRecording) {
            stopRecord();
        }
        synchronized (this) {
            try {
                if (mCaptureDump != null) {
                    mCaptureDump.close();
                    mCaptureDump = null;
                }
                if (mEncodeDump != null) {
                    mEncodeDump.close();
                    mEncodeDump = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // With the callbacks cleared, a later session delivers nothing until they are set
            // again.
            mRecordDataCallBack = null;
            mCaptureDataCallBack = null;
            mAMerDataCallBack = null;
            mCaptureDataCallBackEx = null;
            // AEC goes back to 0 so each new session starts without system echo cancellation.
            mAECType = 0;
        }
        return 0;
    }

    /**
     * 采集线程：读取一帧 PCM，依次回调原始数据、预处理、编码、RTP 打包后回调编码数据
     */
    private void captureLoop(int frameSize) {
        // Buffers are allocated once per session and reused for every frame, so a callback that
        // keeps data after it returns must copy it.
        byte[] pcm = new byte[frameSize];
        // The mux buffer holds one PCM frame plus the 12-byte RTP head.
        byte[] muxBuffer = new byte[frameSize + RTP_HEAD_LENGTH];
        while (mbRecording) {
            // The blocking read runs outside the lock, so setters and stopRecord aren't held up
            // while the thread waits for audio.
            int nRead = mAudioRecord.read(pcm, 0, frameSize);
            // Zero or negative results, which AudioRecord returns for errors, go straight to the
            // next read.
            if (nRead <= 0) {
                continue;
            }
            synchronized (this) {
                // stopRecord may have cleared the flag during the read; checking again under the
                // lock keeps a frame from being handled after stop.
                if (!mbRecording) {
                    break;
                }
                writeDebug(true, pcm, nRead);
                // This callback runs before preAudioData and the next two run after it, matching
                // the raw and preprocessed callback types.
                if (null != mCaptureDataCallBack) {
                    mCaptureDataCallBack.onCaptureDataCallBack(pcm, nRead);
                }
                mAudioCodec.preAudioData(pcm, nRead);
                if (null != mCaptureDataCallBackEx) {
                    mCaptureDataCallBackEx.onCaptureDataCallBackEx(pcm, nRead);
                }
                if (null != mAMerDataCallBack) {
                    mAMerDataCallBack.onAMerDataCallBack(pcm, nRead);
                }
                // 编码在输入缓存上原地进行，返回编码后的长度；回调中的缓存与 AudioPlayer 一样被复用
                byte[] encoded = pcm;
                int nEncoded = mAudioCodec.encodeAudioData(encoded, nRead);
                // A frame that encodes to nothing is dropped without a record callback.
                if (nEncoded <= 0) {
                    continue;
                }
                if (mbRTPType) {
                    // RTP packing writes into muxBuffer and returns its length; a result of zero
                    // or less drops the frame.
                    nEncoded = mAudioCodec.muxAudioData(encoded, nEncoded, muxBuffer);
                    if (nEncoded <= 0) {
                        continue;
                    }
                    encoded = muxBuffer;
                }
                // The encode dump gets exactly the bytes the record callback gets, including the
                // RTP head when packing is on.
                writeDebug(false, encoded, nEncoded);
                if (null != mRecordDataCallBack) {
                    mRecordDataCallBack.onRecordDataCallBack(nRead, encoded, nEncoded);
                }
            }
        }
    }

    private void writeDebug(boolean capture, byte[] data, int len) {
        if (!mbDebug) {
            return;
        }
        try {
            if (capture) {
                // Each file opens on first use with a fixed name under msAddr, for example
                // '/sdcard/AudioEngine_AudioRecord.pcm'. A later path change doesn't reopen a file
                // that is already open.
                if (mCaptureDump == null) {
                    mCaptureDump = new FileOutputStream(msAddr + "AudioEngine_AudioRecord.pcm");
                }
                mCaptureDump.write(data, 0, len);
            } else {
                if (mEncodeDump == null) {
                    mEncodeDump = new FileOutputStream(msAddr + "AudioEngine_EncodeData.data");
                }
                mEncodeDump.write(data, 0, len);
            }
        } catch (IOException e) {
            // Write failures are only printed, and capture keeps going.
            e.printStackTrace();
        }
    }

    private void releaseRecord() {
        // The echo canceler is released before the recorder whose session it was made on.
        if (mEchoCanceler != null) {
            mEchoCanceler.release();
            mEchoCanceler = null;
        }
        if (mAudioRecord != null) {
            // stop is called only while recording; a recorder that never started needs only
            // release.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        // Reset even after a failed start, so no stale session ID is left behind.
        sSessionID = -1;
    }

    /**
     * 每次编码输入的 PCM 长度
     */
    private int pcmFrameSize(int codecType) {
        // Codec types 10 and 11 share AACLD_DEC_SIZE. Any value without a case, negative ones
        // included, falls back to G711_DEC_SIZE.
        switch (codecType) {
            case 3:
                return AudioCodec.G722_DEC_SIZE;
            case 4:
                return AudioCodec.G726_DEC_SIZE;
            case 5:
                return AudioCodec.MPEG2_DEC_SIZE;
            case 6:
                return AudioCodec.AAC_ENC_SIZE;
            case 7:
                return AudioCodec.G723_DEC_SIZE;
            case 8:
                return AudioCodec.G729_DEC_SIZE;
            case 9:
                return AudioCodec.OPUS_DEC_SIZE;
            case 10:
            case 11:
                return AudioCodec.AACLD_DEC_SIZE;
            default:
                return AudioCodec.G711_DEC_SIZE;
        }
    }

    /**
     * Each setter takes the lock, so a swap waits for the frame being handled; passing null turns
     * that callback off.
     */
    public synchronized void setAudioDataCallBack(AudioEngineCallBack.RecordDataCallBack callBack) {
        mRecordDataCallBack = callBack;
    }

    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBack callBack) {
        mCaptureDataCallBack = callBack;
    }

    public synchronized void setAudioDataCallBack(AudioEngineCallBack.AMerDataCallBack callBack) {
        mAMerDataCallBack = callBack;
    }

    public synchronized void setAudioDataCallBack(AudioEngineCallBack.CaptureDataCallBackEx callBack) {
        mCaptureDataCallBackEx = callBack;
    }

    /**
     * 选择采集设备（MediaRecorder.AudioSource），下次开始录音时生效
     */
    public synchronized int setMicroPhone(int iID) {
        // Only values from MediaRecorder.AudioSource.DEFAULT through VOICE_PERFORMANCE are
        // accepted; others leave the source unchanged.
        if (iID < MediaRecorder.AudioSource.DEFAULT || iID > MediaRecorder.AudioSource.VOICE_PERFORMANCE) {
            return -2147483645;
        }
        mAudioSource = iID;
        return 0;
    }

    /**
     * 设置采集参数，正在录音时下次开始录音生效
     */
    public synchronized void setAudioPlayParam(AudioCodecParam param) {
        // Only nSampleRate is read; the other fields are ignored here.
        mSampleRateInHz = param.nSampleRate;
    }

    public synchronized void setWriteFile(boolean bNeed) {
        mbDebug = bNeed;
    }

    public synchronized void setWriteFileEx(boolean bNeed, String sFilePath) {
        // Dump files that are already open keep writing to the old path until closeRecord closes
        // them.
        mbDebug = bNeed;
        msAddr = sFilePath;
    }

    public synchronized void setRTPType(boolean bRtp) {
        mbRTPType = bRtp;
    }

    /**
     * The AEC type can't change while recording.
     */
    public synchronized int setAECType(int aecType) {
        if (mbRecording) {
            return -2147483634;
        }
        // Any value is stored, but startRecord acts only on 1.
        mAECType = aecType;
        return 0;
    }

    public synchronized int getAECType() {
        return mAECType;
    }
}
