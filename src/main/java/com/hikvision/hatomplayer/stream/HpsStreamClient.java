/*
 * Drives native HPSClient sessions for live view, time-range playback, voice talk and broadcast,
 * and forwards their data and errors to streamDataCallback. Three handles (session, talkSession,
 * broadcastSession) each go through createSession, a start call, then stop and destroySession,
 * with UNKNOWN_SESSION meaning no handle is open. play() picks playback when both time headers are
 * set and live view otherwise. Each native callback drops events whose sid is not the handle it
 * belongs to, so events from a closed handle are ignored.
 */
package com.hikvision.hatomplayer.stream;

import android.text.TextUtils;

import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.util.Util;
import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSBroadcastDataCallBack;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

/**
 * HPS 流客户端
 */
public class HpsStreamClient extends StreamClient {
    /**
     * Lets dispatchStreamData deliver onPlaybackFinish at most once per opened stream, even if
     * native code repeats STREAM_PLAYBACK_FINISH; stop(), changeStream() and destroy() clear it
     * for the next stream.
     */
    private boolean playbackEndSent = false;

    @Override
    public int play() {
        Util.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before play");
        final String url = Util.checkStringNotNull(playUrl, "url is null,you should setDataSource() before play");
        // An open play session is closed first, so calling play() twice does not leave the earlier
        // native handle running.
        if (session != UNKNOWN_SESSION) {
            stop();
        }
        // Must be stored in the field before applyRtspTimeout and startPlayback run, because both
        // read the session field instead of taking a handle parameter.
        session = openSession();
        if (session == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        // Empty defaults mean that with no headers hasTimeRange is false and live view is started.
        String startTime = "";
        String endTime = "";
        String token = "";
        if (playHeaders != null && !playHeaders.isEmpty()) {
            startTime = playHeaders.get("startTime");
            endTime = playHeaders.get("endTime");
            token = playHeaders.get("token");
        }
        applyRtspTimeout();
        // Example: startTime and endTime both non-empty goes to playback; only startTime set, or
        // neither, falls through to live view.
        if (hasTimeRange(startTime, endTime)) {
            return startPlayback(url, token, startTime, endTime);
        }
        // destroyOnFailure is true here because the field holds this new handle, so a failed start
        // destroys it and resets session to UNKNOWN_SESSION.
        return startRealPlay(session, url, token, true);
    }

    @Override
    public int changeStream(Quality quality) {
        Util.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before changeStream");
        final String url = Util.checkStringNotNull(playUrl, "url is null,you should setDataSource() before changeStream");
        final int newSession = openSession();
        if (newSession == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        String token = "";
        if (playHeaders != null && !playHeaders.isEmpty()) {
            token = playHeaders.get("token");
        }
        // The new session is started before the old one is stopped, so the current stream keeps
        // playing if the switch fails. destroyOnFailure is false because the session field still
        // belongs to the old stream, so the new session is stopped and destroyed here.
        int ret = startRealPlay(newSession, url, token, false);
        if (ret != OPTION_SUCCESS) {
            HPSClient.stop(newSession);
            HPSClient.destroySession(newSession);
            return ret;
        }
        // stop() sets session to UNKNOWN_SESSION, so newSession must be assigned afterwards;
        // assigning it first would make stop() destroy the new stream.
        stop();
        playbackEndSent = false;
        session = newSession;
        return OPTION_SUCCESS;
    }

    @Override
    public int stop() {
        // With no open session this is a no-op that succeeds, so stop() can be called repeatedly.
        if (session == UNKNOWN_SESSION) {
            return OPTION_SUCCESS;
        }
        // The handle is cleared whatever the native stop and destroy calls return.
        HPSClient.stop(session);
        HPSClient.destroySession(session);
        session = UNKNOWN_SESSION;
        playbackEndSent = false;
        return OPTION_SUCCESS;
    }

    @Override
    public int destroy() {
        playbackEndSent = false;
        // Clears the finish flag even when nothing is open. The play, talk and broadcast sessions
        // are closed independently of each other.
        if (session == UNKNOWN_SESSION && talkSession == UNKNOWN_SESSION && broadcastSession == UNKNOWN_SESSION) {
            return OPTION_SUCCESS;
        }
        if (session != UNKNOWN_SESSION) {
            stop();
        }
        if (talkSession != UNKNOWN_SESSION) {
            stopTalk();
        }
        if (broadcastSession != UNKNOWN_SESSION) {
            stopBroadcast();
        }
        return OPTION_SUCCESS;
    }

    @Override
    public int changeRate(float rate) {
        if (session == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }

        // On failure the native last error for the session is returned instead of OPTION_FAIL.
        if (!HPSClient.changeRate(session, rate)) {
            return HPSClient.getLastError(session);
        }
        return OPTION_SUCCESS;
    }

    @Override
    public int talk() {
        String talkUrl = Util.checkStringNotNull(voiceTalkUrl, "talkUrl is null");
        if (talkSession != UNKNOWN_SESSION) {
            stopTalk();
        }
        talkSession = HPSClient.createSession();
        if (talkSession == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        String token = "";
        if (voiceTalkHeaders != null && !voiceTalkHeaders.isEmpty()) {
            token = voiceTalkHeaders.get("token");
        }
        // The callbacks compare sid with the talkSession field at event time, so once stopTalk()
        // resets the field, late events from the old handle are dropped.
        if (!HPSClient.startVoiceTalk(talkSession, new HPSVoiceDataCallBack() {
            @Override
            public void onHPSVoiceData(int sid, int type, byte[] data, int len) {
                if (sid == talkSession && streamDataCallback != null) {
                    streamDataCallback.bodyData(data, len, StreamType.STREAM_TALK);
                }
            }

            @Override
            public void onHPSVoiceException(int sid, int msgcode, int msgdata) {
                if (sid == talkSession) {
                    reportError(StreamType.STREAM_TALK, msgdata, "");
                }
            }
        }, talkUrl, token)) {
            // The error is read before destroySession because getLastError is looked up by this
            // handle.
            int retCode = HPSClient.getLastError(talkSession);
            HPSClient.destroySession(talkSession);
            talkSession = UNKNOWN_SESSION;
            return retCode;
        }

        // getAudioInfo fills audParam; if it fails, the talk has already started, so it is stopped
        // as well as destroyed.
        AudioParam audParam = new AudioParam();
        if (!HPSClient.getAudioInfo(talkSession, audParam)) {
            int retCode = HPSClient.getLastError(talkSession);
            HPSClient.stop(talkSession);
            HPSClient.destroySession(talkSession);
            talkSession = UNKNOWN_SESSION;
            return retCode;
        }

        // The device's audio encode type is reported only after the talk channel and audio info
        // both succeeded.
        if (streamDataCallback != null) {
            streamDataCallback.audioEncodeType(audParam.encodeType);
        }

        return OPTION_SUCCESS;
    }

    @Override
    public int stopTalk() {
        if (talkSession == UNKNOWN_SESSION) {
            return OPTION_SUCCESS;
        }
        // Unlike stopBroadcast(), a failed native stop or destroy returns its error and leaves
        // talkSession set, so a later stopTalk() calls them again.
        if (!HPSClient.stop(talkSession)) {
            return HPSClient.getLastError(talkSession);
        }
        if (!HPSClient.destroySession(talkSession)) {
            return HPSClient.getLastError(talkSession);
        }
        talkSession = UNKNOWN_SESSION;
        return OPTION_SUCCESS;
    }

    @Override
    public int sendTalkData(byte[] data, int len) {
        if (talkSession == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        // The native result is not checked; OPTION_SUCCESS only means a talk session is open.
        HPSClient.sendVoiceData(talkSession, data, len);
        return OPTION_SUCCESS;
    }

    @Override
    public int broadcast() {
        // The local shadows the field; the field is passed to the null-or-empty check.
        String broadcastUrl = Util.checkStringNotNull(this.broadcastUrl, "broadcastUrl is null");
        if (broadcastSession != UNKNOWN_SESSION) {
            stopBroadcast();
        }
        broadcastSession = HPSClient.createSession();
        if (broadcastSession == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        String token = "";
        if (broadcastHeaders != null && !broadcastHeaders.isEmpty()) {
            token = broadcastHeaders.get("token");
        }
        // Received broadcast data is ignored; only exceptions are forwarded, with the native
        // errInfo text as the message.
        if (!HPSClient.startBroadcast(broadcastSession, new HPSBroadcastDataCallBack() {
            @Override
            public void onHPSBroadcastData(int sid, int type, byte[] data, int len) {
                // 不需要处理广播的数据
            }

            @Override
            public void onHPSBroadcastException(int sid, int msgcode, int msgdata, String errInfo) {
                if (sid == broadcastSession) {
                    reportError(StreamType.STREAM_BROADCAST, msgdata, errInfo);
                }
            }
        }, broadcastUrl, broadcastIndexCodes, token)) {
            int retCode = HPSClient.getLastError(broadcastSession);
            HPSClient.destroySession(broadcastSession);
            broadcastSession = UNKNOWN_SESSION;
            return retCode;
        }

        return OPTION_SUCCESS;
    }

    @Override
    public int stopBroadcast() {
        if (broadcastSession == UNKNOWN_SESSION) {
            return OPTION_SUCCESS;
        }
        // As in stop(), the handle is cleared whatever the native calls return.
        HPSClient.stop(broadcastSession);
        HPSClient.destroySession(broadcastSession);
        broadcastSession = UNKNOWN_SESSION;
        return OPTION_SUCCESS;
    }

    @Override
    public int sendBroadcastData(byte[] data, int len) {
        if (broadcastSession == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        // Broadcast audio goes through the same sendVoiceData call as talk, but on the broadcast
        // handle.
        HPSClient.sendVoiceData(broadcastSession, data, len);
        return OPTION_SUCCESS;
    }

    @Override
    public int pause() {
        if (session == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        // Pause and resume act only on the play session, not on talk or broadcast.
        if (!HPSClient.pause(session)) {
            return HPSClient.getLastError(session);
        }

        return OPTION_SUCCESS;
    }

    @Override
    public int resume() {
        if (session == UNKNOWN_SESSION) {
            return OPTION_FAIL;
        }
        if (!HPSClient.resume(session)) {
            return HPSClient.getLastError(session);
        }
        return OPTION_SUCCESS;
    }

    /**
     * 创建 HPS 会话句柄。
     *
     * @return 返回句柄值；返回 {@code -1} 时认定为创建失败。
     */
    private int openSession() {
        // Both play() and changeStream() compare the result with UNKNOWN_SESSION to detect
        // failure.
        return HPSClient.createSession();
    }

    /**
     * 启动直播。
     *
     * @param playSession      会话 ID
     * @param url              直播地址
     * @param token            鉴权令牌
     * @param destroyOnFailure 失败时是否销毁该会话并将 session 字段重置为 {@code -1}
     * @return 错误码（{@code 0} 表示成功）
     */
    private int startRealPlay(final int playSession, String url, String token, boolean destroyOnFailure) {
        // The callback compares with the captured playSession, not the session field, so in
        // changeStream() the new stream's data is delivered while the field still holds the old
        // handle.
        HPSDataCallback getDataCB = new HPSDataCallback() {
            @Override
            public void onHPSStreamData(int sid, int type, byte[] data, int len) {
                if (sid != playSession) {
                    return;
                }

                dispatchStreamData(type, data, len, StreamType.STREAM_REAL_PLAY);
            }

            @Override
            public void onHPSException(int sid, int msgcode, int msgdata) {
                if (sid != playSession) {
                    return;
                }
                reportError(StreamType.STREAM_REAL_PLAY, msgdata, "");
            }
        };

        // waterConfig may be null; HPSClient sends an empty JSON string in that case.
        if (HPSClient.startRealPlay(playSession, getDataCB, url, token, this.playConfig.waterConfig)) {
            return OPTION_SUCCESS;
        }

        // The error is read before any destroy; with destroyOnFailure false the caller still owns
        // the handle and must close it.
        int retCode = HPSClient.getLastError(playSession);
        if (destroyOnFailure) {
            HPSClient.destroySession(playSession);
            session = UNKNOWN_SESSION;
        }
        return retCode;
    }

    /**
     * 启动回放。
     *
     * @param url       回放地址
     * @param token     鉴权令牌
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 错误码（{@code 0} 表示成功）
     */
    private int startPlayback(String url, String token, String startTime, String endTime) {
        // This callback reads the session field at event time, so after stop() resets it, late
        // playback events are dropped.
        HPSDataCallback getDataCB = new HPSDataCallback() {
            @Override
            public void onHPSStreamData(int sid, int type, byte[] data, int len) {
                if (sid == session) {
                    dispatchStreamData(type, data, len, StreamType.STREAM_FILE);
                }
            }

            @Override
            public void onHPSException(int sid, int msgcode, int msgdata) {
                if (sid == session) {
                    reportError(StreamType.STREAM_FILE, msgdata, "");
                }
            }
        };
        // Works on the session field, which play() has just set; on failure the handle is always
        // destroyed and the field reset.
        if (HPSClient.playbackByTimeEx(session, getDataCB, url, token, startTime, endTime, this.playConfig.waterConfig)) {
            return OPTION_SUCCESS;
        }

        int retCode = HPSClient.getLastError(session);
        HPSClient.destroySession(session);
        session = UNKNOWN_SESSION;
        return retCode;
    }

    /**
     * 将 HPS 原生回调分发为 {@link StreamDataCallback} 的通用事件。
     *
     * @param type     HPS 数据类型
     * @param data     数据内容
     * @param len      数据长度
     * @param fallback 流类型
     */
    private void dispatchStreamData(int type, byte[] data, int len, StreamType fallback) {
        // With no callback every event is dropped, and playbackEndSent stays false, so a later
        // finish can still be reported once a callback is set.
        if (streamDataCallback == null) {
            return;
        }
        // Every event is tagged with the caller's stream type; STREAM_HEAD goes to headData,
        // VOICE_DATA and STREAM_DATA go to bodyData, and other types such as STREAM_SDP are
        // dropped.
        switch (type) {
            case HPSClient.STREAM_HEAD:
                streamDataCallback.headData(data, len, fallback);
                break;
            case HPSClient.VOICE_DATA:
            case HPSClient.STREAM_DATA:
                streamDataCallback.bodyData(data, len, fallback);
                break;
            case HPSClient.STREAM_PLAYBACK_FINISH:
                if (!playbackEndSent) {
                    playbackEndSent = true;
                    streamDataCallback.onPlaybackFinish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 如被配置，则在启动前应用 RTSP 超时时间。
     */
    private void applyRtspTimeout() {
        // A timeout of zero or less skips the call, so no RTSP timeout is set from here.
        if (playConfig.timeout > 0) {
            HPSClient.setRtspTimeout(session, playConfig.timeout);
        }
    }

    /**
     * 是否完整定义了开始时间和结束时间。
     */
    private boolean hasTimeRange(String startTime, String endTime) {
        // TextUtils.isEmpty treats null and "" alike, so a header key missing from the map counts
        // as unset.
        return !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime);
    }

    /**
     * Without a callback, errors from every stream type are silently dropped.
     */
    private void reportError(StreamType streamType, int errorCode, String msg) {
        if (streamDataCallback != null) {
            streamDataCallback.onError(streamType, errorCode, msg);
        }
    }
}
