/*
 * Ties together a stream client that fetches device data, a video decoder and an audio client
 * behind the HatomPlayer interface. Data arrives through the stream callbacks: header bytes set up
 * the decoder, and body bytes go to the decoder, or to the audio client for talk streams. Captured
 * microphone audio goes back out through onRecordData to the stream client. Results reach the
 * user-set play and voice callbacks; when a callback is unset, a log line is written instead.
 * Configuration and setDataSource come before start(), seekPlayback reuses the stored url and
 * headers, and mLastSpeed tracks the speed step until stop() resets it to normal.
 */
package com.hikvision.hatomplayer;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.hikvision.hatomplayer.audio.AudioClient;
import com.hikvision.hatomplayer.audio.AudioEngineClient;
import com.hikvision.hatomplayer.log.Logger;
import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PTZCmd;
import com.hikvision.hatomplayer.core.PlaceType;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.decoder.DefaultVideoDecoder;
import com.hikvision.hatomplayer.decoder.VideoDecoder;
import com.hikvision.hatomplayer.stream.StreamClient;
import com.hikvision.hatomplayer.stream.HpsStreamClient;
import com.hikvision.hatomplayer.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * HatomPlayer 的默认实现类，
 * 组合取流、解码与音频三个客户端完成播放、回放、语音对讲等功能
 */
public class DefaultHatomPlayer implements HatomPlayer, StreamClient.StreamDataCallback, AudioClient.AudioDataListener {

    /**
     * 当前播放速度
     */
    private PlaybackSpeed mLastSpeed = PlaybackSpeed.NORMAL;
    /**
     * StreamClient：取流接口
     */
    private StreamClient mStreamClient;
    /**
     * VideoDecoder：解码接口
     */
    private VideoDecoder mDecoderClient;
    /**
     * AudioClient：播放音频接口
     */
    private AudioClient mAudioClient;
    /**
     * 视频播放配置
     */
    private PlayConfig mPlayConfig;
    /**
     * 用以seek使用的播放地址
     */
    protected String playUrl;
    /**
     * 播放头参，key为startTime时为seek配置的参数
     */
    protected Map<String, String> playHeaders;


    /**
     * 播放状态回调，由使用者设置
     */
    private PlayCallback.PlayStatusCallback mPlayStatusCallback;
    /**
     * 语音对讲状态回调，由使用者设置
     */
    private PlayCallback.VoiceTalkCallback mVoiceStatusCallback;


    /**
     * 通过反复除以（或乘以）2 的方式计算 log2(x) 的整数近似值
     *
     * @param value 真数
     */
    private int log2(float value) {
        // Counts how many halvings (above 1) or doublings (below 1) bring the value to 1. 4 → 2 →
        // 1 gives 2 and 0.25 → 0.5 → 1 gives -2. A non-power of two rounds away from zero: 3 → 1.5
        // → 0.75 gives 2, and 0.3 → 0.6 → 1.2 gives -2. A value of exactly 1, or NaN, enters
        // neither loop and gives 0.
        int count = 0;
        if (value > 1f) {
            while (value > 1f) {
                value = value / 2f;
                count++;
            }
        } else if (value < 1f) {
            while (value < 1f) {
                value = value * 2f;
                count--;
            }
        }
        return count;
    }

    /**
     * 快放与慢放时对速度的处理：
     * 先通知取流端改变倍率并清空解码缓冲，再按档位差调用解码库的fast/slow接口
     */
    private void playFast(int maxFastNum, float newSpeed) {
        // A step count of zero or less returns before anything is touched, so the stream rate
        // stays unchanged too. This happens when both speeds round to the same log2 value, such as
        // 3 and 4, which both give 2.
        if (maxFastNum <= 0) {
            return;
        }
        // The source switches to the new rate first, then data already buffered at the old rate is
        // dropped, and only then does the decoder step up.
        mStreamClient.changeRate(newSpeed);
        mDecoderClient.resetSourceBuffer();
        // Each fast() call is one doubling step. Going from a value of 2 to 8 gives log2 3 - 1 = 2
        // calls.
        for (int i = 0; i < maxFastNum; i++) {
            mDecoderClient.fast();
        }
        // The display callback is reset once, after all steps are applied.
        mDecoderClient.resetDisplayCB();
    }

    /**
     * Mirror of playFast using slow(). Going from a value of 1 to 0.25 gives 0 - (-2) = 2 slow()
     * calls, after the same rate change and buffer reset.
     */
    private void playSlow(int maxSlowNum, float newSpeed) {
        if (maxSlowNum <= 0) {
            return;
        }
        mStreamClient.changeRate(newSpeed);
        mDecoderClient.resetSourceBuffer();
        for (int i = 0; i < maxSlowNum; i++) {
            mDecoderClient.slow();
        }
        mDecoderClient.resetDisplayCB();
    }

    /**
     * 语音状态回调，回调给由客户端设置的状态回调监听
     */
    private void voiceCallback(PlayCallback.Status status, String message) {
        // The field is read once into a local, so a release() that nulls the field between the
        // check and the call cannot cause a NullPointerException here. String.valueOf turns a null
        // message into the text "null".
        PlayCallback.VoiceTalkCallback callback = mVoiceStatusCallback;
        if (callback != null) {
            callback.onTalkStatus(status, String.valueOf(message));
        } else {
            Logger.log("mVoiceStatusCallback is null");
        }
    }

    /**
     * 播放状态回调，回调给由客户端设置的状态回调监听
     */
    private void playStatusCallback(PlayCallback.Status status, String message) {
        // Same single-read pattern as voiceCallback. Every FAILED, EXCEPTION, SUCCESS and FINISH
        // report in this class for video goes through here.
        PlayCallback.PlayStatusCallback callback = mPlayStatusCallback;
        if (callback != null) {
            callback.onPlayerStatus(status, String.valueOf(message));
        } else {
            Logger.log("mPlayStatusCallback is null");
        }
    }

    /**
     * Builds the default clients and registers this object as the stream data and audio capture
     * listener. Without these registrations, no header, body or microphone data would reach this
     * class.
     */
    public DefaultHatomPlayer() {
        this.mStreamClient = new HpsStreamClient();
        this.mDecoderClient = new DefaultVideoDecoder();
        this.mAudioClient = new AudioEngineClient();
        mStreamClient.setStreamDataCallback(this);
        mAudioClient.setAudioDataCallback(this);
    }

    /**
     * Lets a caller supply its own stream client while keeping the default decoder and audio
     * client.
     */
    public DefaultHatomPlayer(StreamClient client) {
        this.mStreamClient = client;
        this.mDecoderClient = new DefaultVideoDecoder();
        this.mAudioClient = new AudioEngineClient();
        mStreamClient.setStreamDataCallback(this);
        mAudioClient.setAudioDataCallback(this);
    }

    public DefaultHatomPlayer(StreamClient mStreamClient, VideoDecoder mDecoderClient) {
        this.mStreamClient = mStreamClient;
        this.mDecoderClient = mDecoderClient;
        this.mAudioClient = new AudioEngineClient();
        mStreamClient.setStreamDataCallback(this);
        mAudioClient.setAudioDataCallback(this);
    }

    /**
     * All three collaborators are injected. A null audio client fails at the registration line
     * below, so the later null checks on mAudioClient only matter if the field changes afterwards.
     */
    public DefaultHatomPlayer(StreamClient mStreamClient, VideoDecoder mDecoderClient, AudioClient mAudioClient) {
        this.mStreamClient = mStreamClient;
        this.mDecoderClient = mDecoderClient;
        this.mAudioClient = mAudioClient;
        mStreamClient.setStreamDataCallback(this);
        mAudioClient.setAudioDataCallback(this);
    }

    /**
     * ============================== 设置初始化信息开始 ==============================
     */

    /**
     * 设置播放配置信息
     */
    @Override
    public void setPlayConfig(PlayConfig config) {
        // The same config object goes to all three clients. It is also kept so that changeStream
        // can send it to the stream client again.
        mPlayConfig = Util.checkNotNull(config, "PlayInfo is null");
        mStreamClient.setPlayConfig(config);
        mDecoderClient.setPlayConfig(config);
        mAudioClient.setPlayConfig(config);
    }

    /**
     * 设置播放状态回调（解码库回调）
     */
    @Override
    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback) {
        // 清空之前设置的数据
        mPlayStatusCallback = null;
        // The decoder receives the same callback object, so decoder-side status reports and this
        // class's reports reach one listener. The decoder is cleared first, then given the new
        // callback.
        mDecoderClient.setPlayStatusCallback(null);
        // 添加新的播放回调
        mPlayStatusCallback = Util.checkNotNull(callback, "PlayStatusCallback is null");
        mDecoderClient.setPlayStatusCallback(mPlayStatusCallback);
    }

    /**
     * 设置语音对讲回调
     */
    @Override
    public void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback callback) {
        // 清空之前设置的数据
        mVoiceStatusCallback = null;
        // 添加新的语音对讲回调
        mVoiceStatusCallback = Util.checkNotNull(callback, "VoiceTalkCallback is null");
    }

    /**
     * 设置视频私有数据回调
     */
    @Override
    public void setPrivateDataCallback(PlayCallback.PrivateDataCallback callback) {
        // Only the decoder holds the private data callback; this class keeps no copy of it.
        mDecoderClient.setPrivateDataCallback(null);
        mDecoderClient.setPrivateDataCallback(Util.checkNotNull(callback, "PrivateDataCallback is null"));
    }

    /**
     * 设置本地录制进度回调
     */
    @Override
    public void setRecordCallback(PlayCallback.RecordCallback callback) {
        // Unlike the other setters, there is no null check here, so passing null simply clears the
        // record callback.
        mDecoderClient.setRecordCallback(null);
        mDecoderClient.setRecordCallback(callback);
    }
    /**
     * ============================== 设置初始化信息结束 ==============================
     */


    /**
     * ============================== 视频 Surface 信息设置 开始 ==============================
     */
    /**
     * 设置播放使用的 SurfaceTexture
     *
     * @param surfaceTexture 显示用的 SurfaceTexture
     */
    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // Surface and window setters only affect the decoder; the stream client is not involved in
        // rendering.
        mDecoderClient.setSurfaceTexture(Util.checkNotNull(surfaceTexture, "SurfaceTexture is null"));
    }

    /**
     * 更换显示窗口（SurfaceTexture）
     */
    @Override
    public void setVideoWindow(SurfaceTexture surfaceTexture) {
        mDecoderClient.setVideoWindow(Util.checkNotNull(surfaceTexture, "SurfaceTexture is null"));
    }

    /**
     * 设置播放使用的 SurfaceHolder
     */
    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mDecoderClient.setSurfaceHolder(Util.checkNotNull(surfaceHolder, "SurfaceHolder is null"));
    }

    /**
     * 与 void setVideoWindow(SurfaceTexture surfaceTexture) 同理
     */
    @Override
    public void setVideoWindow(SurfaceHolder surfaceHolder) {
        mDecoderClient.setVideoWindow(Util.checkNotNull(surfaceHolder, "SurfaceHolder is null"));
    }
    /**
     * ============================== 视频 Surface 信息设置 结束 ==============================
     */


    /**
     * ============================== 视频播放相关 开始 ==============================
     */
    /**
     * 设置播放数据源
     *
     * @param playUrl 视频播放url
     * @param headers 视频播放配置或参数，可以为null
     */
    @Override
    public void setDataSource(@NonNull String playUrl, Map<String, String> headers) {
        // The url and headers are kept for seekPlayback. The headers map is stored by reference,
        // so a later seek that puts "startTime" into it also changes the caller's own map.
        this.playUrl = Util.checkStringNotNull(playUrl, "playUrl is null");
        this.playHeaders = headers;
        mStreamClient.setDataSource(playUrl, headers);
    }

    /**
     * 开始播放，先停止之前的播放再开始取流
     */
    @Override
    public synchronized void start() {
        // Stopping first ends any earlier stream and decoding and resets the speed to normal, so
        // calling start() twice does not overlap two sessions. A non-zero result from play() is
        // only reported as FAILED with the code as the message; nothing is thrown.
        stop();
        int ret = mStreamClient.play();
        if (ret != 0) {
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
    }

    /**
     * 切换实况码流
     *
     * @param quality 码流清晰度
     */
    @Override
    public synchronized int changeStream(Quality quality) {
        // 配置新的播放码流到取流器
        mStreamClient.setPlayConfig(mPlayConfig);
        // 按照最新配置切换码流
        int ret = mStreamClient.changeStream(quality);
        // The stored config is sent to the stream client again before switching. If the switch
        // fails, the code is returned and the decoder buffer is left as it was.
        if (ret != 0) {
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
            return ret;
        }
        // 清空解码器数据源，此时已经为新流数据
        mDecoderClient.resetSourceBuffer();
        // 重置显示回调
        ret = mDecoderClient.resetDisplayCB();
        // If the display reset fails, this is reported through the callback, but the method still
        // returns 0, because the stream switch itself succeeded.
        if (ret != 0) {
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
        return 0;
    }

    /**
     * 跳转回放位置
     */
    @Override
    public synchronized void seekPlayback(String absTime) {
        // 清空解码器缓冲
        mDecoderClient.resetSourceBuffer();
        // 停止取流，按照最新配置开启取流
        mStreamClient.stop();
        // 配置新的播放时间戳到取流器
        if (playHeaders == null) {
            // A map is created when no headers were given. If headers were given, putting
            // "startTime" overwrites any earlier seek time, and absTime is passed on without
            // checks.
            playHeaders = new HashMap<>();
        }
        playHeaders.put("startTime", absTime);
        // Relies on playUrl from an earlier setDataSource; the stream client is given the stored
        // url with the updated headers.
        mStreamClient.setDataSource(playUrl, playHeaders);
        // 开始取流
        int ret = mStreamClient.play();
        if (ret != 0) {
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        } else {
            // The display callback is reset only after streaming has restarted successfully.
            ret = mDecoderClient.resetDisplayCB();
            if (ret != 0) {
                playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
            }
        }
    }

    /**
     * 停止取流与解码，并将播放速度恢复为正常
     */
    @Override
    public synchronized void stop() {
        // The source is stopped before the decoder so that feeding ends first. The speed is reset
        // because the decoder's fast/slow steps do not survive a stop.
        mStreamClient.stop();
        mDecoderClient.stop();
        mLastSpeed = PlaybackSpeed.NORMAL;
    }

    /**
     * ============================== 视频播放相关 结束 ==============================
     */


    /**
     * ============================== 语音对讲相关 开始 ==============================
     */

    /**
     * 设置语音对讲数据源参考 setDataSource(..)
     *
     * @param url     对讲地址
     * @param headers 对讲头参
     */
    @Override
    public void setVoiceDataSource(@NonNull String url, Map<String, String> headers) {
        // Only the url is checked; the headers may be null.
        Util.checkNotNull(url, "voiceTalkUrl is null");
        mStreamClient.setVoiceDataSource(url, headers);
    }

    /**
     * 开始语音对讲
     */
    @Override
    public synchronized void startVoiceTalk() {
        // A voice callback must be set before talking starts, because both failures and the later
        // open result are reported only through it.
        Util.checkNotNull(mVoiceStatusCallback, "VoiceStatusCallback is null");
        int ret = mStreamClient.talk();
        if (ret != 0) {
            // Success is not reported here. It is reported by audioEncodeType once the audio
            // client opens with the encoding the device announced.
            voiceCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
    }

    /**
     * 停止语音对讲
     */
    @Override
    public synchronized void stopVoiceTalk() {
        // Talk streaming stops before the local audio client, so captured audio stops being sent
        // before capture ends.
        mStreamClient.stopTalk();
        if (null == mAudioClient) {
            return;
        }
        mAudioClient.stop();
    }
    /**
     * ============================== 语音对讲相关 结束 ==============================
     */


    /**
     * ============================== 整体播放器相关 开始 ==============================
     */

    /**
     * 暂停当前播放
     */
    @Override
    public void pause() {
        // Pause stops the decoder before the stream; resume reverses that order, starting the
        // stream before the decoder.
        mDecoderClient.pause();
        mStreamClient.pause();
    }

    /**
     * 恢复当前播放
     */
    @Override
    public void resume() {
        mStreamClient.resume();
        mDecoderClient.resume();
    }

    /**
     * 停止取流
     */
    public void stopStream() {
        // Unlike stop(), this leaves the decoder and mLastSpeed untouched, so startStream can
        // restart only the data source.
        mStreamClient.stop();
    }

    /**
     * 重新开始取流
     */
    public void startStream() {
        int ret = mStreamClient.play();
        if (ret != 0) {
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
    }

    /**
     * 释放播放器相关回调
     */
    public void release() {
        // Only detaches callbacks, from the collaborators and from this object. Streaming and
        // decoding keep running unless stop() was called.
        mStreamClient.setStreamDataCallback(null);
        mDecoderClient.setPlayStatusCallback(null);
        mDecoderClient.setPrivateDataCallback(null);
        mDecoderClient.setRecordCallback(null);
        mDecoderClient.setChangeSoftCallback(null);
        mAudioClient.setAudioDataCallback(null);
        this.mPlayStatusCallback = null;
        this.mVoiceStatusCallback = null;
    }

    /**
     * 获取当前播放速度
     */
    @Override
    public PlaybackSpeed getPlaybackSpeed() {
        return mLastSpeed;
    }

    /**
     * Steps the decoder by the log2 difference between the old and new speed values. From a value
     * of 1 to 8, log2 gives 3 - 0 = 3 fast() calls. The new speed is stored and true is returned
     * even when the difference is 0 and nothing changed.
     */
    @Override
    public boolean setPlaybackSpeed(PlaybackSpeed playSpeed) {
        float lastValue = mLastSpeed.value;
        float newValue = playSpeed.value;
        if (newValue > lastValue) {
            playFast(log2(newValue) - log2(lastValue), newValue);
        } else if (newValue < lastValue) {
            playSlow(log2(lastValue) - log2(newValue), newValue);
        }
        mLastSpeed = playSpeed;
        return true;
    }

    /**
     * 截图
     *
     * @return JPEGData 包含JPEG数据
     */
    @Override
    public JPEGData screenshot() {
        return mDecoderClient.getJPEGData();
    }


    /**
     * 控制云台接口。
     *
     * @param action 操作类型（如开始，结束）
     * @param cmd    操作指令（如上下左右，聚焦、变倍、光圈）
     * @param speed  云台速度
     */
    @Override
    public int ptzControl(@PTZCmd.Action int action, @PTZCmd.Control int cmd, int speed) {
        // PTZ and preset commands go to the device through the stream client rather than the
        // decoder, and its result code is returned unchanged.
        return mStreamClient.ptzControl(action, cmd, speed);
    }

    /**
     * 按屏控制（区域变倍）
     */
    @Override
    public int ptzSelZoom(int left, int top, int right, int bottom) {
        return mStreamClient.ptzSelZoom(left, top, right, bottom);
    }

    /**
     * 预置点控制接口。
     */
    @Override
    public int ptzPreset(@PTZCmd.Preset int action, int presetIndex) {
        return mStreamClient.ptzPreset(action, presetIndex);
    }

    /**
     * 预置点巡航接口。
     */
    @Override
    public int ptzCruise(@PTZCmd.Cruise int action, int cruiseIndex) {
        return mStreamClient.ptzCruise(action, cruiseIndex);
    }

    /**
     * 获取播放总流量
     *
     * @return long 流量
     */
    @Override
    public long getTotalTraffic() {
        // Traffic is counted by the decoder from the data it was fed.
        return mDecoderClient.getTotalTraffic();
    }

    /**
     * 是否开启音频播放功能
     */
    @Override
    public int enableAudio(boolean enable) {
        return mDecoderClient.enableAudio(enable);
    }

    /**
     * 开启数字放大功能
     * 设置播放库数字放大初始矩形和数字放大拖动后的矩形
     *
     * @param original 原始的矩形大小
     * @param current  当前大小
     */
    @Override
    public int openDigitalZoom(Rect original, Rect current) {
        // Both rectangles are checked before they are handed to the decoder.
        return mDecoderClient.openDigitalZoom(Util.checkNotNull(original, "original is null"), Util.checkNotNull(current, "current is null"));
    }

    @Override
    public int closeDigitalZoom() {
        return mDecoderClient.closeDigitalZoom();
    }

    /**
     * 截图并保存
     *
     * @param path 保存名称
     */
    @Override
    public int screenshot(String path, String s) {
        return mDecoderClient.screenshot(path, s);
    }

    /**
     * 开始录制视频并转码
     *
     * @param fileSavePath 保存路径
     */
    @Override
    public int startRecordAndConvert(@NonNull String fileSavePath) {
        return mDecoderClient.startRecordAndConvert(fileSavePath);
    }

    /**
     * 开始录制视频
     *
     * @param fileSavePath 保存路径
     */
    @Override
    public int startRecord(@NonNull String fileSavePath) {
        return mDecoderClient.startRecord(fileSavePath);
    }

    /**
     * 结束录制视频
     */
    @Override
    public int stopRecord() {
        return mDecoderClient.stopRecord();
    }

    /**
     * 获取当前播放帧的时间戳
     */
    @Override
    public long getOSDTime() {
        return mDecoderClient.getOSDTime();
    }


    /**
     * 设置矫正方式与视频安装方式
     *
     * @param mode  矫正方式
     * @param place 安装方式
     */
    @Override
    public int setFishEyeMode(@CorrectType int mode, @PlaceType int place) {
        return mDecoderClient.setFishEyeMode(mode, place);
    }

    /**
     * 切换为软解码，结果通过回调返回
     */
    public int changeSoftDecode(PlayCallback.ChangeSoftCallback changeCallback) {
        // The callback is registered before the switch so that the decoder can deliver the result
        // of this call.
        mDecoderClient.setChangeSoftCallback(changeCallback);
        return mDecoderClient.changeSoftDecode();
    }

    /**
     * 设置矫正使能，关闭时同时清除软解切换回调
     *
     * @param enable 是否开启
     */
    @Override
    public int setFishEyeEnable(boolean enable) {
        if (!enable) {
            // Disabling correction also clears the soft decode callback; enabling leaves it as it
            // is.
            mDecoderClient.setChangeSoftCallback(null);
        }
        return mDecoderClient.setFishEyeEnable(enable);
    }

    /**
     * 鱼眼校正参数
     *
     * @param xs                区域的起点x坐标
     * @param ys                区域的起点y坐标
     * @param widthPercent      区域的宽
     * @param heightPercent     区域的高
     */
    @Override
    public void setOriginalFECParam(float xs, float ys, int widthPercent, int heightPercent) {
        mDecoderClient.setOriginalFECParam(xs, ys, widthPercent, heightPercent);
    }

    /**
     * 矫正信息传递
     *
     * @param X_C_P         the view center x point
     * @param Y_C_P         the view center y point
     * @param w_R_P         the view width right percent
     * @param h_R_P         the view height right percent
     */
    @Override
    public int handleFishEyeCorrect(boolean fecOn, float X_C_P, float Y_C_P, float w_R_P, float h_R_P) {
        return mDecoderClient.handleFishEyeCorrect(fecOn, X_C_P, Y_C_P, w_R_P, h_R_P);
    }

    @Override
    public void playFile(String filePath) {
        // Local files go straight to the decoder, bypassing the stream client. Both outcomes are
        // reported, with "-1" as the message on success.
        int ret = mDecoderClient.playFile(filePath);
        if (ret != 0) {
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        } else {
            playStatusCallback(PlayCallback.Status.SUCCESS, String.valueOf(-1));
        }
    }

    @Override
    public int setCurrentFrame(double sliderPercent) {
        return mDecoderClient.setCurrentFrame(sliderPercent);
    }

    @Override
    public int setExpectedFrameRate(float expectFrameRate) {
        return mDecoderClient.setExpectedFrameRate(expectFrameRate);
    }

    @Override
    public int getFrameRate() {
        return mDecoderClient.getFrameRate();
    }

    @Override
    public int setDecodeThreadNum(int threadNum) {
        return mDecoderClient.setDecodeThreadNum(threadNum);
    }

    @Override
    public long getTotalTime() {
        return mDecoderClient.getTotalTime();
    }

    @Override
    public long getPlayedTime() {
        return mDecoderClient.getPlayedTime();
    }

    /**
     * 鱼眼校正时解码传入的系数fFRatio
     *
     * @param fRatio 系数
     */
    @Override
    public int setPrivateFatio(float fRatio) {
        return mDecoderClient.setPrivateFatio(fRatio);
    }


    /**
     * ============================== 整体播放器相关 结束 ==============================
     */


    /**
     * ============================== 监听取流回调 开始 ==============================
     */

    /**
     * 头数据回调，初始化解码器
     *
     * @param header     头数据
     * @param headerSize 头数据大小
     * @param streamType 码流类型
     */
    @Override
    public void headData(byte[] header, int headerSize, StreamType streamType) {
        // If the decoder rejects the header, everything is stopped (which also resets the speed)
        // before FAILED is reported, so no body data is fed into a decoder that was not set up.
        int ret = mDecoderClient.handleStreamHeader(header, headerSize, streamType);
        if (ret != 0) {
            stop();
            playStatusCallback(PlayCallback.Status.FAILED, String.valueOf(ret));
        }
    }

    /**
     * 取流数据回调，喂流
     *
     * @param data       包数据
     * @param dataSize   数据大小
     * @param streamType 码流类型
     */
    @Override
    public void bodyData(byte[] data, int dataSize, StreamType streamType) {
        // Talk data goes to the audio client for playback; every other stream type goes to the
        // decoder.
        if (streamType == StreamType.STREAM_TALK) {
            if (null == mAudioClient) {
                return;
            }
            mAudioClient.handleVoiceStreamData(data, dataSize);
        } else {
            mDecoderClient.handleStreamData(data, dataSize, streamType);
        }
    }

    /**
     * 音频编码类型回调
     *
     * @param audioEncode 语音类型
     */
    @Override
    public void audioEncodeType(int audioEncode) {
        if (null == mAudioClient) {
            return;
        }
        // The audio client is opened with the encoding type the device announced. The result is
        // reported through the voice callback, with "-1" as the message on success.
        int lResult = mAudioClient.open(audioEncode);
        if (lResult != AudioClient.OPTION_SUCCESS) {
            voiceCallback(PlayCallback.Status.FAILED, String.valueOf(lResult));
        } else {
            voiceCallback(PlayCallback.Status.SUCCESS, String.valueOf(-1));
        }
    }

    /**
     * StreamClient 错误回调，对讲错误走语音回调，实况与文件播放错误走播放回调
     *
     * @param streamType 码流类型
     * @param errorType  错误类型
     * @param errorMsg   错误信息
     */
    @Override
    public void onError(StreamType streamType, int errorType, String errorMsg) {
        // Talk errors go to the voice callback, and file or real-time play errors go to the play
        // callback. Other stream types are ignored. Only errorType is passed on; errorMsg is not
        // used.
        if (streamType == StreamType.STREAM_TALK) {
            voiceCallback(PlayCallback.Status.EXCEPTION, String.valueOf(errorType));
        } else if (streamType == StreamType.STREAM_FILE || streamType == StreamType.STREAM_REAL_PLAY) {
            playStatusCallback(PlayCallback.Status.EXCEPTION, String.valueOf(errorType));
        }
    }

    /**
     * 取流完成回调
     */
    @Override
    public void onPlaybackFinish() {
        // Reports the end of the stream as FINISH with "-1" as the message.
        playStatusCallback(PlayCallback.Status.FINISH, String.valueOf(-1));
    }


    /**
     * ============================== 监听取流回调 结束 ==============================
     */


    /**
     * ============================== 监听语音采集回调 开始 ==============================
     */

    /**
     * 将采集到的语音数据发送到设备
     */
    @Override
    public void onRecordData(byte[] audioData, int dataSize) {
        // Captured microphone audio is forwarded to the device over the talk stream.
        if (null != mStreamClient) {
            mStreamClient.sendTalkData(audioData, dataSize);
        }
    }
    /**
     * ============================== 监听语音采集回调 结束 ==============================
     */


}
