/*
 * Base for network stream clients. It holds the URLs, headers and config for live play, voice talk
 * and broadcast, plus a session id for each. Callers set the data sources and the data callback,
 * then call the abstract play, talk or broadcast operations that subclasses implement. PTZ methods
 * default to doing nothing and returning success, so only subclasses that override them reach a
 * device.
 */
package com.hikvision.hatomplayer.stream;

import androidx.annotation.Keep;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.PTZCmd;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;

import java.util.Map;

public abstract class StreamClient {
    /**
     * Success is 0 and failure is -1, unlike AudioClient, where success is 1.
     */
    public static final int OPTION_SUCCESS = 0;
    public static final int OPTION_FAIL = -1;
    /**
     * The value -1 marks a session that has not been assigned. All three session fields start
     * there until a subclass sets them.
     */
    public static final int UNKNOWN_SESSION = -1;

    protected StreamDataCallback streamDataCallback;

    protected String playUrl;
    protected Map<String, String> playHeaders;
    protected PlayConfig playConfig;

    protected String voiceTalkUrl;
    protected Map<String, String> voiceTalkHeaders;

    protected String broadcastUrl;
    protected String broadcastIndexCodes;
    protected Map<String, String> broadcastHeaders;

    protected int session = UNKNOWN_SESSION;
    protected int talkSession = UNKNOWN_SESSION;
    protected int broadcastSession = UNKNOWN_SESSION;

    public void setStreamDataCallback(StreamDataCallback streamDataCallback) {
        this.streamDataCallback = streamDataCallback;
    }

    public void setDataSource(String playUrl, Map<String, String> playHeaders) {
        // The URL and header map are stored as given, with no validation or copy, so later changes
        // to the map are visible to the subclass.
        this.playUrl = playUrl;
        this.playHeaders = playHeaders;
    }

    public void setPlayConfig(PlayConfig conf) {
        playConfig = conf;
    }

    public abstract int play();

    public abstract int changeStream(Quality quality);

    public void setVoiceDataSource(String voiceUrl, Map<String, String> intercomHeaders) {
        this.voiceTalkUrl = voiceUrl;
        this.voiceTalkHeaders = intercomHeaders;
    }

    /**
     * 设置广播点信息
     *
     * @param broadcastUrl         广播点地址
     * @param broadcastIndexCodes  广播点特征值
     * @param broadcastRequestData 广播点请求头
     */
    public void setBroadcastDataSource(String broadcastUrl, String broadcastIndexCodes,
                                       Map<String, String> broadcastRequestData) {
        // The index codes are kept as one string, and the subclass decides how to use them.
        this.broadcastUrl = broadcastUrl;
        this.broadcastIndexCodes = broadcastIndexCodes;
        this.broadcastHeaders = broadcastRequestData;
    }

    public abstract int talk();

    public abstract int stopTalk();

    public abstract int broadcast();

    public abstract int stopBroadcast();

    public abstract int resume();

    public abstract int pause();

    public abstract int stop();

    public abstract int destroy();

    public abstract int changeRate(float rate);

    /**
     * 发送语音通话数据
     */
    public abstract int sendTalkData(byte[] data, int size);

    /**
     * 发送广播音频数据
     */
    public abstract int sendBroadcastData(byte[] data, int size);

    /**
     * ptz操作
     */
    public int ptzControl(@PTZCmd.Action int action, @PTZCmd.Control int operate, int speed) {
        // This default does nothing and reports success, so a successful result does not show that
        // a device moved unless a subclass overrides it.
        return OPTION_SUCCESS;
    }

    /**
     * 预设点操作
     */
    public int ptzPreset(@PTZCmd.Preset int operate, int presetId) {
        return OPTION_SUCCESS;
    }

    public int ptzCruise(@PTZCmd.Cruise int operate, int presetId) {
        // Like the other PTZ defaults, this ignores its arguments and returns OPTION_SUCCESS.
        return OPTION_SUCCESS;
    }

    /**
     * ptz 3d控制
     *
     * @param width  3D定位的屏幕宽
     * @param height 3D定位的屏幕高
     */
    public int ptzSelZoom(int x, int y, int width, int height) {
        // Here x and y are read against the width and height passed in, and this default ignores
        // them all.
        return OPTION_SUCCESS;
    }

    @Keep
    public interface StreamDataCallback {
        void onError(StreamType streamType, int errorCode, String errorMsg);

        void onPlaybackFinish();

        /**
         * Header and body chunks carry a StreamType, so one callback can serve play, talk and
         * broadcast streams.
         */
        void headData(byte[] data, int size, StreamType streamType);

        void bodyData(byte[] data, int size, StreamType streamType);

        void audioEncodeType(int type);
    }
}
