package com.hikvision.hatomplayer;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

@Keep
public class PlayCallback {

    /**
     * 播放状态回调
     */
    @Keep
    public interface PlayStatusCallback {
        /**
         * 播放状态回调
         *
         * @param status  状态枚举
         * @param message 状态描述
         */
        @WorkerThread
        void onPlayerStatus(@NonNull Status status, String message);


    }

    /**
     * 语音对讲状态回调
     */
    @Keep
    public interface VoiceTalkCallback {
        /**
         * @param status  状态枚举
         * @param message 状态描述
         */
        void onTalkStatus(@NonNull Status status, String message);
    }

    /**
     * 广播播放状态回调
     */
    @Keep
    public interface BroadcastCallback {
        /**
         * 播放状态回调
         *
         * @param status   状态枚举
         * @param respCode 响应码
         * @param respMsg  响应信息
         */
        void onBroadcastStatus(@NonNull Status status, String respCode, String respMsg);
    }

    /**
     * 私有数据回调实例
     */
    @Keep
    public interface PrivateDataCallback {
        void onPrivateData(int index, int width, int height, int frameRate, int timeStampH, int timeStampL, int nSize, int nType, byte[] privateData);
    }

    /**
     * 本地录制时间戳进度回调
     */
    @Keep
    public interface RecordCallback {
        /**
         * @param time 当前进度
         */
        void recordTime(int time);
    }
    /**
     * Receives the outcome of DefaultHatomPlayer.changeSoftDecode. setFishEyeEnable(false) and
     * release() clear it.
     */
    @Keep
    public interface ChangeSoftCallback {
        /**
         * @param result 是否切换成功
         */
        void changeResult(boolean result);
    }


    /**
     * 播放状态回调返回枚举
     */
    @Keep
    public enum Status {
        /**
         * In DefaultHatomPlayer, FAILED carries a numeric error code as its message, EXCEPTION
         * comes from stream errors, FINISH from the end of the stream, and SUCCESS uses "-1".
         */
        SUCCESS, FAILED, EXCEPTION, FINISH
    }

}
