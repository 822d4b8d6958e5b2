/*
 * Sends one captured audio stream to several broadcast targets at once. addBroadcastDataSource
 * builds a stream client per target and keeps it in a shared list. startBroadcast opens each
 * client, drops the ones that fail, then opens the audio client. Recorded frames then arrive in
 * onRecordData and are forwarded to every remaining client, until stopBroadcast stops audio and
 * empties the list. Status goes through the broadcast callback, which must be set before
 * startBroadcast or any stream error, since both check it first.
 */
package com.hikvision.hatomplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hikvision.hatomplayer.audio.AudioClient;
import com.hikvision.hatomplayer.audio.AudioEngineClient;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.stream.HpsStreamClient;
import com.hikvision.hatomplayer.stream.StreamClient;
import com.hikvision.hatomplayer.util.Util;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 广播客户端
 */
public class BroadcastClient implements AudioClient.AudioDataListener,
        StreamClient.StreamDataCallback {

    /**
     * 音频类型
     */
    private int audioType = 49171;
    /**
     * 音频客户端
     */
    private AudioClient mAudioClient;
    /**
     * 广播数据源列表
     */
    private List<StreamClient> mStreamClientList;
    /**
     * 广播播放状态回调
     */
    private PlayCallback.BroadcastCallback mBroadcastStatusCallback;

    public BroadcastClient() {
        // 创建StreamClient链表
        mStreamClientList = new LinkedList<>();
        // 创建AudioClient
        mAudioClient = new AudioEngineClient();
        // Registers this object for captured frames, so onRecordData is the only path by which
        // audio reaches the stream clients.
        mAudioClient.setAudioDataCallback(this);
    }

    /**
     * 设置音频类型
     *
     * @param type 音频类型
     */
    public void setAudioType(int type) {
        // Read only when startBroadcast opens the audio client, so a change takes effect on the
        // next start.
        audioType = type;
    }

    /**
     * 设置广播状态回调
     *
     * @param callback 广播状态回调
     */
    public void setBroadcastStatusCallback(PlayCallback.BroadcastCallback callback) {
        // The checked callback is stored; startBroadcast and onError both require it to be
        // present.
        mBroadcastStatusCallback = Util.checkNotNull(callback, "BroadcastCallback is null");
    }

    /**
     * 添加广播音频链接
     *
     * @param broadcastUrl 广播链接
     * @param indexCodes   广播取流索引列表
     * @param params       广播流参数
     */
    public void addBroadcastDataSource(@NonNull String broadcastUrl,
                                       @NonNull List<String> indexCodes,
                                       @Nullable Map<String, String> params) {
        Util.checkNotNull(broadcastUrl, "BroadcastUrl is null");
        Util.checkListNotNull(indexCodes, "indexCodes is null");
        // 创建StreamClient
        StreamClient client = new HpsStreamClient();
        // 设置数据源
        StringBuilder codeBuilder = new StringBuilder();
        // Joins the index codes with commas only between entries, e.g. ["a","b","c"] gives "a,b,c"
        // and ["a"] gives "a", with no trailing comma.
        for (int i = 0; i < indexCodes.size(); i++) {
            codeBuilder.append(indexCodes.get(i));
            if (i < (indexCodes.size() - 1)) {
                codeBuilder.append(",");
            }
        }
        client.setBroadcastDataSource(broadcastUrl, codeBuilder.toString(), params);
        client.setStreamDataCallback(this);
        // The client is only configured here and opened later in startBroadcast; adding the same
        // URL twice yields two clients that both receive the audio.
        mStreamClientList.add(client);
    }

    /**
     * 开始广播说话
     */
    public void startBroadcast() {
        Util.checkNotNull(mBroadcastStatusCallback, "BroadcastStatusCallback is null");
        // 判断广播列表是否为空
        if (Util.checkListEmpty(mStreamClientList)) {
            // 广播列表为空
            mBroadcastStatusCallback.onBroadcastStatus(PlayCallback.Status.FAILED,
                    String.valueOf(-1), "StreamClient list is null");
            return;
        }
        // 批量创建广播流
        List<StreamClient> errorList = new LinkedList<>();
        // Failures are collected and removed after the loop because removing from the list while
        // iterating it would throw ConcurrentModificationException. Example: with three clients
        // where one fails, one EXCEPTION is reported and two remain.
        for (StreamClient streamClient : mStreamClientList) {
            // 创建广播流
            int code = streamClient.broadcast();
            if (code != StreamClient.OPTION_SUCCESS) {
                errorList.add(streamClient);
                mBroadcastStatusCallback.onBroadcastStatus(PlayCallback.Status.EXCEPTION,
                        String.valueOf(code), "StreamClient broadcast open fail");
            }
        }
        // 删除所有记录失败的流
        mStreamClientList.removeAll(errorList);
        // 判断所有广播流是否均创建失败
        if (Util.checkListEmpty(mStreamClientList)) {
            // FAILED is reported only when every client failed; a partial failure still continues
            // to open audio.
            mBroadcastStatusCallback.onBroadcastStatus(PlayCallback.Status.FAILED,
                    String.valueOf(-1),
                    "All StreamClient broadcast fail");
            return;
        }
        // PlayConfig设置
        PlayConfig config = new PlayConfig();
        // The config is applied before open so the capture path starts with system echo
        // cancellation requested.
        config.useSysAEC = true;
        // 启动AudioClient
        mAudioClient.setPlayConfig(config);
        int code = mAudioClient.open(audioType);
        // The audio client reports success with 1, whereas broadcast() above reports success with
        // 0. On failure the opened streams are stopped; the list stays for a later start.
        if (code != AudioClient.OPTION_SUCCESS) {
            for (StreamClient streamClient : mStreamClientList) {
                streamClient.stopBroadcast();
            }
            mBroadcastStatusCallback.onBroadcastStatus(PlayCallback.Status.FAILED,
                    String.valueOf(code), "AudioClient open fail");
        } else {
            mBroadcastStatusCallback.onBroadcastStatus(PlayCallback.Status.SUCCESS,
                    String.valueOf(0), "startBroadcast success");
        }
    }

    /**
     * 停止广播
     */
    public void stopBroadcast() {
        // 关闭AudioClient
        mAudioClient.stop();
        // 移除广播列表
        if (Util.checkListEmpty(mStreamClientList)) {
            return;
        }
        for (StreamClient streamClient : mStreamClientList) {
            streamClient.stopBroadcast();
        }
        // After clearing, startBroadcast reports FAILED until sources are added again.
        mStreamClientList.clear();
    }


    /* ------------ AudioDataListener start ------------ */
    @Override
    public void onRecordData(byte[] data, int length) {
        // 广播音频数据
        // 判断广播列表是否为空
        if (Util.checkListEmpty(mStreamClientList)) {
            return;
        }
        // 批量发送数据
        for (StreamClient streamClient : mStreamClientList) {
            // The same buffer and length go to each client in list order, so a client must not
            // alter the data it is given.
            streamClient.sendBroadcastData(data, length);
        }
    }
    /* ------------ AudioDataListener end ------------ */

    /* ------------ StreamDataCallback start ------------ */
    @Override
    public void headData(byte[] data, int length, StreamType type) {

    }

    /**
     * Incoming stream data is ignored, since this client only sends audio.
     */
    @Override
    public void bodyData(byte[] data, int length, StreamType type) {

    }

    @Override
    public void audioEncodeType(int audioEncodeType) {

    }

    @Override
    public void onError(StreamType type, int code, String description) {
        // Only errors of the broadcast stream type are forwarded, as EXCEPTION with the original
        // code and description.
        Util.checkNotNull(mBroadcastStatusCallback, "BroadcastStatusCallback is null");
        // 非广播错误类型不处理
        if (type != StreamType.STREAM_BROADCAST) {
            return;
        }
        mBroadcastStatusCallback.onBroadcastStatus(PlayCallback.Status.EXCEPTION,
                String.valueOf(code), description);
    }

    @Override
    public void onPlaybackFinish() {

    }
    /* ------------ StreamDataCallback end ------------ */
}
