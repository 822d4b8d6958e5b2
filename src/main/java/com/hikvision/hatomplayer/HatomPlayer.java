/*
 * Declares the player's public operations: configuration and callbacks, the display surface, and a
 * stream source with start, stop, pause, resume, seek and speed. It also covers voice talk on its
 * own source, PTZ control, snapshots, local recording, digital zoom, fisheye correction and
 * local-file playback. DefaultVideoDecoder offers methods with many of the same names and returns
 * 0 from them on success.
 */
package com.hikvision.hatomplayer;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PTZCmd;
import com.hikvision.hatomplayer.core.PlaceType;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;

import java.util.Map;

/**
 * 播放器接口
 */
public interface HatomPlayer {
    void setPlayConfig(PlayConfig config);

    void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback);

    void setVoiceStatusCallback(PlayCallback.VoiceTalkCallback callback);

    void setPrivateDataCallback(PlayCallback.PrivateDataCallback callback);

    void setRecordCallback(PlayCallback.RecordCallback callback);

    /**
     * setSurfaceTexture and setSurfaceHolder hand over a surface, while the setVideoWindow
     * overloads change the window; in DefaultVideoDecoder only the latter reach an open port.
     */
    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void setVideoWindow(SurfaceTexture surfaceTexture);

    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    void setVideoWindow(SurfaceHolder surfaceHolder);

    void setDataSource(@NonNull String playUrl, Map<String, String> headers);

    void start();

    int changeStream(Quality quality);

    void seekPlayback(String absTime);

    void stop();

    void setVoiceDataSource(@NonNull String url, Map<String, String> headers);

    void startVoiceTalk();

    void stopVoiceTalk();

    void pause();

    void resume();

    PlaybackSpeed getPlaybackSpeed();

    boolean setPlaybackSpeed(PlaybackSpeed playSpeed);

    /**
     * One screenshot overload returns the image in memory; the other, which takes a path, returns
     * a status.
     */
    JPEGData screenshot();

    /**
     * action takes PTZCmd.ACTION_START or ACTION_STOP, and cmd takes one of the direction, zoom,
     * focus or iris constants.
     */
    int ptzControl(@PTZCmd.Action int action, @PTZCmd.Control int cmd, int speed);

    int ptzSelZoom(int left, int top, int right, int bottom);

    /**
     * The Preset and Cruise annotations limit action to the PTZCmd set, clear and go-to values and
     * the start and stop values.
     */
    int ptzPreset(@PTZCmd.Preset int action, int presetIndex);

    int ptzCruise(@PTZCmd.Cruise int action, int cruiseIndex);

    long getTotalTraffic();

    int enableAudio(boolean enable);

    int openDigitalZoom(Rect original, Rect current);

    int closeDigitalZoom();

    int screenshot(String path, String s);

    int startRecordAndConvert(@NonNull String fileSavePath);

    int startRecord(@NonNull String fileSavePath);

    int stopRecord();

    long getOSDTime();

    int setFishEyeMode(@CorrectType int mode, @PlaceType int place);

    int setFishEyeEnable(boolean enable);

    void setOriginalFECParam(float xs, float ys, int widthPercent, int heightPercent);

    int handleFishEyeCorrect(boolean fecOn, float X_C_P, float Y_C_P, float w_R_P, float h_R_P);

    void playFile(String filePath);

    int setCurrentFrame(double sliderPercent);

    int setExpectedFrameRate(float expectFrameRate);

    int getFrameRate();

    int setDecodeThreadNum(int threadNum);

    long getTotalTime();

    long getPlayedTime();

    int setPrivateFatio(float fRatio);
}
