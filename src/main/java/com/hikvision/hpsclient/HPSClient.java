package com.hikvision.hpsclient;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HPS 客户端接口
 */
@Keep
public class HPSClient {
    /**
     * 服务器 TCP 地址
     */
    public static final int HPS_MSGOPT_SERVER_TCP_ADDR = 0x01;
    /**
     * 不支持转PS流
     */
    public static final int HPS_MSGOPT_NOT_SUPPORT_TRANS_PS = 0x02;
    /**
     * 打开转PS流失败
     */
    public static final int HPS_MSGOPT_OPEN_TRANS_PS_FAIL = 0x03;
    /**
     * 设备端的编码格式有变化
     */
    public static final int HPS_MSGOPT_DEVICE_CHANGED_ENCODE = 0x04;
    /**
     * 向服务器发送心跳失败
     */
    public static final int HPS_MSGOPT_SEND_HEARTBEAT_FAIL = 0x05;
    /**
     * 不是PS码流
     */
    public static final int HPS_MSGOPT_NOT_TRANS_PS_STREAM = 0x06;
    /**
     * 接收到服务器发送来的信息
     */
    public static final int HPS_MSGOPT_RECV_MSG_FROM_SERVER = 0x07;
    /**
     * 接收到服务器发送来的head数据
     */
    public static final int HPS_MSGOPT_RECV_SERVER_HEAD = 0x08;
    /**
     * 通知服务器发送来的信息
     */
    public static final int HPS_MSGNOTIFY_RECV_MSG_FROM_SERVER = 0x09;
    /**
     * PS码流的stream_head包
     */
    public static final int STREAM_HEAD = 0x01;
    /**
     * PS码流的流数据类型
     */
    public static final int STREAM_DATA = 0x02;
    /**
     * sdp字符串数据
     */
    public static final int STREAM_SDP = 0x0A;
    /**
     * 所有关键帧的索引
     */
    public static final int STREAM_ALL_FRAME_INDEX = 0x0B;
    /**
     * 单帧信息
     */
    public static final int STREAM_SINGLE_FRAME_INFO = 0x0C;
    /**
     * 语音对讲格式数据
     */
    public static final int VOICE_DATA = 0x12;
    /**
     * 回放结束拨放完毕的通知。
     */
    public static final int STREAM_PLAYBACK_FINISH = 0x64;

    /**
     * RTPRTSP传输
     */
    public static final int RTPRTSP_TRANSMODE = 0x9000;
    /**
     * RTPTCP传输
     */
    public static final int RTPTCP_TRANSMODE = 0x9001;
    /**
     * RTPUDP传输
     */
    public static final int RTPUDP_TRANSMODE = 0x9002;
    /**
     * RTPTCP传输 主动模式
     */
    public static final int RTPTCP_INITIATIVE_TRANSMODE = 0x9003;
    /**
     * RTPTCP传输 被动模式
     */
    public static final int RTPTCP_PASSITIVE_TRANSMODE = 0x9004;


    /**
     * A single Gson instance is cached under this key and shared by every watermark serialization.
     */
    private static final String KEY_DEFAULT = "defaultGson";
    private static final Map<String, Gson> GSONS = new ConcurrentHashMap<>();


    static {
        // crypto and ssl are loaded before HPSClient and HPSClientSDK, so their symbols are
        // already present when those libraries are loaded.
        System.loadLibrary("crypto");
        System.loadLibrary("ssl");
        System.loadLibrary("HPSClient");
        System.loadLibrary("HPSClientSDK");
    }

    private HPSClient() {
        // Throwing, and not only making the constructor private, also blocks instantiation through
        // reflection; the class has static members only.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * 初始化库。
     *
     * @return 成功返回 {@code true}，否则返回 {@code false}
     */
    public static native boolean initLib(boolean isCallCrypt);


    public static native boolean finishLib();

    /**
     * 创建原生会话句柄。
     *
     * @return 返回会话句柄 ID，返回 {@code -1} 表示创建失败。
     */
    public static native int createSession();

    /**
     * 启动直播（实时流）。
     *
     * @param sessionId       会话 ID
     * @param hpsDataCallback 会话有关通知回调接口
     * @param url             播放地址
     * @param base64AuthInfo  鉴权信息，可为空
     * @param waterConfig     水印配置，可为 {@code null}
     * @return 若成功启动则返回 {@code true}，否则返回 {@code false}
     */
    public static boolean startRealPlay(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                        String base64AuthInfo, WaterConfig waterConfig) {
        // These checks throw NullPointerException before the watermark JSON is built or any native
        // call is made.
        checkNotNull(hpsDataCallback, "HPSDataCallback can`t is null!");
        checkStringNotNull(url, "RealPlay url can`t is empty!");
        // A null waterConfig becomes an empty string with length 0. Otherwise the JSON text is
        // passed together with its char count; for example, "{}" gives length 2.
        String watermakerConfigJson = waterConfig != null ? getGson().toJson(waterConfig) : "";

        // The auth length is 0 for null or empty auth info, otherwise String.length(), which is a
        // UTF-16 char count. For example, a 24-character token passes 24.
        return startRealPlay(sessionId, hpsDataCallback, url, base64AuthInfo,
                TextUtils.isEmpty(base64AuthInfo) ? 0 : base64AuthInfo.length(), watermakerConfigJson, watermakerConfigJson.length());
    }

    /**
     * 播放回放文件（绝对时间）。
     *
     * @param sessionId       会话 ID
     * @param hpsDataCallback 会话有关通知回调接口
     * @param url             回放地址
     * @param base64AuthInfo  鉴权信息，可为空
     * @param tStart          回放起始时间
     * @param tEnd            回放结束时间
     * @return 若启动回放成功则返回 {@code true}，否则返回 {@code false}
     */
    @Deprecated
    public static boolean playbackByTime(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                         String base64AuthInfo, AbsTime tStart, AbsTime tEnd) {
        checkNotNull(hpsDataCallback, "HPSDataCallback can`t is null!");
        checkStringNotNull(url, "Playback url can`t is empty!");
        checkNotNull(tStart, "From time  can`t is null!");
        checkNotNull(tEnd, "To time url can`t is null!");
        return playbackByTime(sessionId, hpsDataCallback, url, base64AuthInfo,
                TextUtils.isEmpty(base64AuthInfo) ? 0 : base64AuthInfo.length(), tStart, tEnd);
    }

    /**
     * 按时间字符串回放。
     *
     * @param sessionId       会话 ID
     * @param hpsDataCallback 会话有关通知回调接口
     * @param url             回放地址
     * @param base64AuthInfo  鉴权信息，可为空
     * @param from_time       回放起始时间
     * @param to_time         回放结束时间
     * @param waterConfig     水印配置，可为 {@code null}
     * @return 若启动回放成功则返回 {@code true}，否则返回 {@code false}
     */
    public static boolean playbackByTimeEx(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                           String base64AuthInfo, String from_time, String to_time, WaterConfig waterConfig) {
        checkNotNull(hpsDataCallback, "HPSDataCallback can`t is null!");
        checkStringNotNull(url, "Playback url can`t is empty!");
        // Both time strings must be non-empty. Their format is not checked here, and they reach
        // native code exactly as given.
        checkStringNotNull(from_time, "From time can`t is empty!");
        checkStringNotNull(to_time, "To time can`t is empty!");

        String watermakerConfigJson = waterConfig != null ? getGson().toJson(waterConfig) : "";
        return playbackByTimeEx(sessionId, hpsDataCallback, url, base64AuthInfo,
                TextUtils.isEmpty(base64AuthInfo) ? 0 : base64AuthInfo.length(), from_time, to_time, watermakerConfigJson, watermakerConfigJson.length());
    }


    /**
     * 启动语音对讲通道。
     *
     * @param sessionId            会话 ID
     * @param hpsVoiceDataCallBack 会话有关通知回调接口
     * @param url                  对讲地址
     * @param base64AuthInfo       鉴权信息，可为空
     * @return 若对讲通道启动成功则返回 {@code true}，否则返回 {@code false}
     */
    public static boolean startVoiceTalk(int sessionId, HPSVoiceDataCallBack hpsVoiceDataCallBack, String url,
                                         String base64AuthInfo) {
        // A null callback or an empty URL throws before the native call, so the session is not
        // touched.
        checkNotNull(hpsVoiceDataCallBack, "HPSVoiceDataCallBack can`t is empty!");
        checkStringNotNull(url, "VoiceTalk url can`t is empty!");
        return startVoiceTalk(sessionId, hpsVoiceDataCallBack, url, base64AuthInfo,
                TextUtils.isEmpty(base64AuthInfo) ? 0 : base64AuthInfo.length());
    }

    /**
     * 在会话上启动一个广播实例。
     *
     * @param sessionId            会话 ID
     * @param hpsVoiceDataCallBack 会话有关通知回调接口
     * @param url                  广播地址
     * @param indexcode            广播设备编号
     * @param base64AuthInfo       鉴权信息，可为空
     * @return 若广播启动成功则返回 {@code true}，否则返回 {@code false}
     */
    public static boolean startBroadcast(int sessionId, HPSBroadcastDataCallBack hpsVoiceDataCallBack, String url,
                                         String indexcode, String base64AuthInfo) {
        checkNotNull(hpsVoiceDataCallBack, "HPSVoiceDataCallBack can`t is empty!");
        checkStringNotNull(url, "Broadcast url can`t is empty!");
        // An empty index code throws, the same as an empty URL.
        checkStringNotNull(indexcode, "Broadcast indexcodes can`t is empty!");
        return startBroadcast(sessionId, hpsVoiceDataCallBack, url, indexcode, base64AuthInfo,
                TextUtils.isEmpty(base64AuthInfo) ? 0 : base64AuthInfo.length());
    }

    //携带token 拉流方式
    private native static boolean startRealPlay(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                                String referer, int refererSize, String watermakerConfigJson, int watermakerConfigJsonLen);

    @Deprecated
    private native static boolean playbackByTime(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                                 String referer, int refererSize, AbsTime tStart, AbsTime tEnd);

    /**
     * The referer argument carries the caller's base64AuthInfo, and refererSize carries its length
     * as computed by the public wrapper.
     */
    private native static boolean playbackByTimeEx(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                                   String referer, int refererSize, String from_time, String to_time, String watermakerConfigJson, int watermakerConfigJsonLen);

    private native static boolean startVoiceTalk(int sessionId, HPSVoiceDataCallBack callback, String url,
                                                 String referer, int refererSize);

    private native static boolean startBroadcast(int sessionId, HPSBroadcastDataCallBack callback, String url,
                                                 String indexcode, String referer, int refererSize);

    /**
     * 销毁会话句柄。
     *
     * @param sessionId 会话 ID
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean destroySession(int sessionId);


    /**
     * 错误码。
     *
     * @param sessionId 会话 ID
     * @return 会话最近一次的错误码
     */
    public native static int getLastError(int sessionId);

    /**
     * 设置 RTSP 会话超时时间。
     *
     * @param sessionId   会话 ID
     * @param timeoutSecs 超时时间
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean setRtspTimeout(int sessionId, int timeoutSecs);

    /**
     * 强制下一个流数据为 I 帧。
     *
     * @param sessionId 会话 ID
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean forceIFrame(int sessionId);

    /**
     * 设置帧信息获取间隔。
     *
     * @param sessionId      会话 ID
     * @param frame_interval 帧信息获取间隔
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean setExtractFrame(int sessionId, int frame_interval);

    /**
     * 随机播放文件（指定绝对时间）。
     *
     * @param sessionId 会话 ID
     * @param tStart    起始绝对时间
     * @param tEnd      结束绝对时间
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    @Deprecated
    public native static boolean randomPlayByAbs(int sessionId, AbsTime tStart, AbsTime tEnd);

    /**
     * 停止 RTSP 流。
     *
     * @param sessionId 会话 ID
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean stop(int sessionId);


    /**
     * 暂停流。
     *
     * @param sessionId 会话 ID
     * @return 若成功则返回 true，否则返回 false
     */
    public native static boolean pause(int sessionId);


    /**
     * 恢复流。
     *
     * @param sessionId 会话 ID
     * @return 若成功则返回 true，否则返回 false
     */
    public native static boolean resume(int sessionId);


    /**
     * 切换流播放倍率
     *
     * @param sessionId 会话 ID
     * @return 若成功则返回 true，否则返回 false
     */
    public native static boolean changeRate(int sessionId, float fSpeed);

    /**
     * 获取语音对讲所需的音频参数。
     *
     * @param sessionId        会话 ID
     * @param outputAudioParam 作为输出的音频参数
     * @return 成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean getAudioInfo(int sessionId, AudioParam outputAudioParam);

    /**
     * 发送语音数据。
     *
     * @param sessionId 会话 ID
     * @param voiceData 语音数据
     * @param dataSize  数据字节数
     * @return 若发送成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean sendVoiceData(int sessionId, byte[] voiceData, int dataSize);

    //录像

    /**
     * 码流录像
     *
     * @param sessionId        会话 ID
     * @param strRecordFileDir 录像的保存路径
     * @return 若成功则返回 {@code true}，否则返回 {@code false}
     */
    public native static boolean recordStream(int sessionId, String strRecordFileDir);

    /**
     * 检查对象非空；若为空则抛出 {@link NullPointerException}，否则返回该对象。
     */
    private static <T> T checkNotNull(T res, @Nullable String msg) {
        if (res == null) {
            throw new NullPointerException(msg);
        }
        return res;
    }

    private static String checkStringNotNull(String res, @Nullable String msg) {
        // Empty strings are rejected as well as null, and both cases throw NullPointerException.
        if (!TextUtils.isEmpty(res)) {
            return res;
        }
        throw new NullPointerException(msg);
    }

    private static Gson getGson() {
        // Check-then-put is not atomic. Two threads may each build an instance, and the later put
        // wins. Both are configured the same way, so either one serializes identically.
        Gson gson = GSONS.get(KEY_DEFAULT);
        if (gson == null) {
            gson = new GsonBuilder()
                    .serializeNulls()
                    .disableHtmlEscaping()
                    .create();
            GSONS.put(KEY_DEFAULT, gson);
        }
        return gson;
    }
}
