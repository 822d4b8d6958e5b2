/*
 * Runs two-way voice through an AudioEngine. open maps the device encode type to codec parameters,
 * then applies them for play and record, registers the record callback and starts both directions.
 * Recorded data goes to audioDataCallback, while incoming stream data is queued on a single worker
 * thread that feeds the engine. The client's lock and the volatile playing flag make the worker
 * skip data before a successful open and after stop.
 */
package com.hikvision.hatomplayer.audio;

import com.hikvision.audio.AudioCodecParam;
import com.hikvision.audio.AudioEngine;
import com.hikvision.audio.AudioEngineCallBack;
import com.hikvision.hatomplayer.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioEngineClient extends AudioClient {
    private AudioEngine audioEngine;

    /**
     * A single thread keeps the chunks in arrival order, so the engine receives the stream in
     * sequence.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because open and stop write it while the executor thread reads it. A queued task
     * checks it and feeds the engine under the client's lock, which stop holds while it tears the
     * engine down.
     */
    private volatile boolean playing = false;

    // Maps the device audio encode type to engine codec parameters; null if unsupported
    private AudioCodecParam buildCodecParam(int audioEncodeType) {
        Logger.debug("current audioEncodeType is " + Integer.toHexString(audioEncodeType));
        // Every codec gets volume 100, one channel and nBitWidth 2. Only codec type, sample rate
        // and bit rate vary. For example, 0xC013 gives codec type 11 at 48000 Hz and 128000 bit
        // rate.
        AudioCodecParam pParam = new AudioCodecParam();
        pParam.nVolume = 100;
        pParam.nChannel = 1;
        pParam.nBitWidth = 2;
        if (audioEncodeType == 0xC003) {
            pParam.nCodecType = 3;
            pParam.nSampleRate = 16000;
            pParam.nBitRate = 16000;
        } else if (audioEncodeType == 0xC001) {
            pParam.nCodecType = 2;
            pParam.nSampleRate = 8000;
            pParam.nBitRate = 64000;
        } else if (audioEncodeType == 0xC002) {
            pParam.nCodecType = 1;
            pParam.nSampleRate = 8000;
            pParam.nBitRate = 64000;
        } else if (audioEncodeType == 0xC004) {
            pParam.nCodecType = 4;
            pParam.nSampleRate = 8000;
            pParam.nBitRate = 16000;
        } else if (audioEncodeType == 0xC013) {
            pParam.nCodecType = 11;
            pParam.nSampleRate = 48000;
            pParam.nBitRate = 128000;
        } else {
            Logger.debug("the device audio type is not support by AudioEngineSDK for android ,type : " + audioEncodeType);
            return null;
        }

        return pParam;
    }

    @Override
    public int handleVoiceStreamData(final byte[] data, final int length) {
        // The data is only queued, so this returns OPTION_SUCCESS even when nothing is open and
        // the chunk will be dropped. The task holds a reference to data rather than a copy made
        // here, so the caller must not overwrite the array before the task runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Holding the same lock as stop means inputData can never run while the engine is
                // being closed.
                synchronized (AudioEngineClient.this) {
                    if (!playing || audioEngine == null) {
                        return;
                    }

                    audioEngine.inputData(data, length);
                }
            }
        });

        return OPTION_SUCCESS;
    }

    @Override
    public int open(int audioEncodeType) {
        int error;
        // The engine is created once and reused by later opens, because stop closes it but leaves
        // the field set.
        if (audioEngine == null) {
            audioEngine = new AudioEngine(3);
        }

        // Engine errors are passed back unchanged. Every failure after a successful open closes
        // the engine before returning.
        if ((error = audioEngine.open()) != 0) {
            Logger.debug("audio engine open failed, error:" + error);
            return error;
        }

        AudioCodecParam pParam = buildCodecParam(audioEncodeType);
        if (pParam == null) {
            audioEngine.close();
            // An unsupported encode type returns the fixed code 64028683 instead of an engine
            // error.
            return 64028683;
        }

        //处理AEC
        int aecType = playConfig.useSysAEC ? 0 : 1;
        audioEngine.setAECType(aecType);

        // The same parameters go to mode 2 and then mode 1, which the log messages label as play
        // and record.
        if ((error = audioEngine.setAudioParam(pParam, 2)) != 0) {
            Logger.debug("audio.setAudioParam PARAM_MODE_PLAY failed, error:" + error);
            audioEngine.close();
            return error;
        }

        if ((error = audioEngine.setAudioParam(pParam, 1)) != 0) {
            Logger.debug("audio.setAudioParam PARAM_MODE_RECORDE failed, error:" + error);
            audioEngine.close();
            return error;
        }

        if ((error = audioEngine.setAudioCallBack(new AudioEngineCallBack.RecordDataCallBack() {
            @Override
            public void onRecordDataCallBack(int nOutputLen, byte[] pAACData, int nSize) {
                // The listener is read once into a local, so a concurrent change between the null
                // check and the call cannot cause a NullPointerException.
                AudioDataListener listener = audioDataCallback;
                if (listener != null) {
                    listener.onRecordData(pAACData, nSize);
                }
            }
        }, 2)) != 0) {
            Logger.debug("audio.setAudioCallBack RECORDE_DATA_CALLBACK failed, error:" + error);
            audioEngine.close();
            return error;
        }

        if ((error = audioEngine.startPlay()) != 0) {
            Logger.debug("audio.startPlay failed, error:" + error);
            audioEngine.close();
            return error;
        }

        if ((error = audioEngine.startRecord()) != 0) {
            Logger.debug("audio.startRecord failed, error:" + error);
            // Playback has already started here, so it is stopped before the engine is closed.
            audioEngine.stopPlay();
            audioEngine.close();

            return error;
        }

        Logger.debug("ISMSNetPlayer openAudioEngine success!");
        // The flag is set only after every step succeeds, so chunks queued earlier are discarded
        // by the worker.
        playing = true;

        return OPTION_SUCCESS;
    }

    @Override
    public synchronized void stop() {
        if (audioEngine == null) {
            return;
        }

        playing = false;
        audioEngine.stopRecord();
        audioEngine.stopPlay();
        audioEngine.close();
    }
}
