/*
 * Contract between the player and a decoder backend. Callers hand over configuration, status,
 * private-data, record and soft-decode-switch callbacks, and a render target, before any stream
 * arrives. Stream bytes come in through handleStreamHeader and then handleStreamData, each tagged
 * with a StreamType. Playback control, recording, capture, digital zoom, fisheye correction and
 * file playback are offered as further calls. The getters return time, frame-rate and traffic
 * figures as plain numbers and report no error code.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;

/**
 * 解码接口；返回 int 的方法以 0 表示成功，其他为错误码
 */
public interface VideoDecoder {
    void setPlayConfig(PlayConfig config);

    void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback);

    void setPrivateDataCallback(PlayCallback.PrivateDataCallback callback);

    void setRecordCallback(PlayCallback.RecordCallback callback);

    void setChangeSoftCallback(PlayCallback.ChangeSoftCallback callback);

    /**
     * Two kinds of render target are accepted, a SurfaceTexture or a SurfaceHolder, each with its
     * own setter and setVideoWindow overload.
     */
    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void setVideoWindow(SurfaceTexture surfaceTexture);

    void setVideoWindow(SurfaceHolder surfaceHolder);

    /**
     * 以码流头打开解码端口并开始播放
     */
    int handleStreamHeader(byte[] header, int headerSize, StreamType streamType);

    int handleStreamData(byte[] data, int dataSize, StreamType streamType);

    void stop();

    void pause();

    void resume();

    int fast();

    int slow();

    int resetSourceBuffer();

    int resetDisplayCB();

    JPEGData getJPEGData();

    int screenshot(String path, String s);

    int startRecord(String path);

    int startRecordAndConvert(String path);

    int stopRecord();

    int openDigitalZoom(Rect original, Rect current);

    int closeDigitalZoom();

    int enableAudio(boolean enable);

    int setFishEyeMode(int mode, int place);

    int setFishEyeEnable(boolean enable);

    void setOriginalFECParam(float xs, float ys, int widthPercent, int heightPercent);

    int handleFishEyeCorrect(boolean fecOn, float X_C_P, float Y_C_P, float w_R_P, float h_R_P);

    int setPrivateFatio(float fRatio);

    int changeSoftDecode();

    int playFile(String filePath);

    int setCurrentFrame(double sliderPercent);

    int setExpectedFrameRate(float expectFrameRate);

    int getFrameRate();

    int setDecodeThreadNum(int threadNum);

    long getTotalTime();

    long getPlayedTime();

    long getOSDTime();

    long getTotalTraffic();
}
