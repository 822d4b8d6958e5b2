/*
 * Drives one Player port at a time. handleStreamHeader or playFile first closes any open port,
 * takes a new one and opens the stream or file. startPort then wires the display callback and
 * overlay, sets hard or soft decoding and plays on the stored surface. handleStreamData feeds the
 * port and, while recording, appends the same bytes to the record file. closePort undoes this and
 * leaves mPort at -1, which every other port method checks first. Public methods lock on the
 * instance, and the two forwarders let listeners change after a port is open.
 */
package com.hikvision.hatomplayer.decoder;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.PlayCallback;
import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.log.Logger;

import org.MediaPlayer.PlayM4.Player;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 默认解码器：以播放库端口解码显示码流或本地文件。
 * 返回 int 的方法以 0 表示成功，播放库失败时返回映射后的错误码，未打开端口时返回 -1
 */
public class DefaultVideoDecoder implements VideoDecoder {
    /**
     * 播放库码流缓冲大小
     */
    private static final int STREAM_BUF_SIZE = 2 * 1024 * 1024;

    /**
     * -1 means no port is open; openPort sets it and closePort resets it.
     */
    private int mPort = -1;
    /**
     * May be null, in which case startPort uses a default PlayConfig.
     */
    private PlayConfig mPlayConfig;
    /**
     * The surface handed to play when a port starts; every window setter updates it.
     */
    private Surface mSurface;
    /**
     * Copy of the last stream head. startRecord writes it first, and closePort uses its presence
     * to choose closeStream over closeFile.
     */
    private byte[] mStreamHeader;
    /**
     * Sum of the header and data bytes handed in; nothing in this class resets it, so the count
     * spans ports.
     */
    private long mTotalTraffic = 0;

    /**
     * Volatile so the forwarders see a listener set from another thread without taking the lock.
     */
    private volatile PlayCallback.PlayStatusCallback mPlayStatusCallback;
    private volatile PlayCallback.PrivateDataCallback mPrivateDataCallback;
    private PlayCallback.RecordCallback mRecordCallback;
    private PlayCallback.ChangeSoftCallback mChangeSoftCallback;

    /**
     * PlayerUtil 保留端口打开时给它的回调；这两个转发给当前的监听，之后设置或置空的监听对已打开的端口也生效
     */
    private final PlayCallback.PlayStatusCallback mStatusForwarder = new PlayCallback.PlayStatusCallback() {
        @Override
        public void onPlayerStatus(PlayCallback.Status status, String message) {
            // Read once into a local, so the null check and the call use the same listener even if
            // it is cleared in between.
            PlayCallback.PlayStatusCallback callback = mPlayStatusCallback;
            if (callback != null) {
                callback.onPlayerStatus(status, message);
            }
        }
    };
    private final PlayCallback.PrivateDataCallback mPrivateDataForwarder = new PlayCallback.PrivateDataCallback() {
        @Override
        public void onPrivateData(int index, int width, int height, int frameRate, int timeStampH, int timeStampL,
                                  int nSize, int nType, byte[] privateData) {
            PlayCallback.PrivateDataCallback callback = mPrivateDataCallback;
            if (callback != null) {
                callback.onPrivateData(index, width, height, frameRate, timeStampH, timeStampL, nSize, nType, privateData);
            }
        }
    };

    /**
     * Non-null only while a recording is open; startRecord refuses a second one.
     */
    private FileOutputStream mRecordStream;
    private long mRecordStartTime;
    /**
     * -1 before the first data, so the first chunk after startRecord always reports a time.
     */
    private int mLastRecordSecond = -1;

    @Override
    public void setPlayConfig(PlayConfig config) {
        mPlayConfig = config;
    }

    @Override
    public void setPlayStatusCallback(PlayCallback.PlayStatusCallback callback) {
        mPlayStatusCallback = callback;
    }

    @Override
    public void setPrivateDataCallback(PlayCallback.PrivateDataCallback callback) {
        mPrivateDataCallback = callback;
    }

    @Override
    public void setRecordCallback(PlayCallback.RecordCallback callback) {
        mRecordCallback = callback;
    }

    @Override
    public void setChangeSoftCallback(PlayCallback.ChangeSoftCallback callback) {
        mChangeSoftCallback = callback;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // Only stores the surface for the next play; unlike setVideoWindow, it doesn't touch an
        // open port.
        mSurface = new Surface(surfaceTexture);
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        mSurface = surfaceHolder.getSurface();
    }

    @Override
    public void setVideoWindow(SurfaceTexture surfaceTexture) {
        setVideoWindow(new Surface(surfaceTexture));
    }

    @Override
    public void setVideoWindow(SurfaceHolder surfaceHolder) {
        setVideoWindow(surfaceHolder.getSurface());
    }

    /**
     * 更换显示窗口，正在播放时立即生效
     */
    private synchronized void setVideoWindow(Surface surface) {
        mSurface = surface;
        // With no open port the surface is only stored; a failed switch is logged, not returned.
        if (mPort != -1 && !Player.getInstance().setVideoWindow(mPort, surface)) {
            Logger.debug("Player setVideoWindow fail! errorCode is " + lastError());
        }
    }

    @Override
    public synchronized int handleStreamHeader(byte[] header, int headerSize, StreamType streamType) {
        // A new head (a new stream, a seek or a change of stream) reopens the port.
        int ret = openPort();
        if (ret != 0) {
            return ret;
        }
        // If openStream fails, the new port is closed and the mapped error returned.
        if (!Player.getInstance().openStream(mPort, header, headerSize, STREAM_BUF_SIZE)) {
            return failAndClose();
        }
        // The first headerSize bytes are stored as a copy for startRecord and closePort.
        mStreamHeader = new byte[headerSize];
        System.arraycopy(header, 0, mStreamHeader, 0, headerSize);
        // Header bytes count toward traffic along with data.
        mTotalTraffic += headerSize;
        return startPort();
    }

    @Override
    public synchronized int handleStreamData(byte[] data, int dataSize, StreamType streamType) {
        // Data that arrives before any header or after stop is rejected with -1.
        if (mPort == -1) {
            return -1;
        }
        mTotalTraffic += dataSize;
        // Recording happens before inputData, so a chunk reaches the file even if the player
        // rejects it.
        writeRecord(data, dataSize);
        if (!Player.getInstance().inputData(mPort, data, dataSize)) {
            return lastError();
        }
        return 0;
    }

    @Override
    public synchronized void stop() {
        closePort();
    }

    @Override
    public synchronized void pause() {
        if (mPort != -1) {
            // The second argument is 1 to pause and 0 to resume.
            Player.getInstance().pause(mPort, 1);
        }
    }

    @Override
    public synchronized void resume() {
        if (mPort != -1) {
            Player.getInstance().pause(mPort, 0);
        }
    }

    @Override
    public synchronized int fast() {
        return mPort == -1 ? -1 : result(Player.getInstance().fast(mPort));
    }

    @Override
    public synchronized int slow() {
        return mPort == -1 ? -1 : result(Player.getInstance().slow(mPort));
    }

    @Override
    public synchronized int resetSourceBuffer() {
        return mPort == -1 ? -1 : result(Player.getInstance().resetSourceBuffer(mPort));
    }

    /**
     * 重新注册显示回调，下一帧显示时再次回调 SUCCESS；端口未打开时无需重置
     */
    @Override
    public synchronized int resetDisplayCB() {
        // Returns 0 rather than -1 when no port is open, so this case is never reported as a
        // failure.
        if (mPort == -1) {
            return 0;
        }
        return result(PlayerUtil.setDisplayCallback(mPort, mStatusForwarder));
    }

    @Override
    public synchronized JPEGData getJPEGData() {
        // Returns null when no port is open; screenshot tells that case apart from a capture
        // failure by checking mPort.
        return mPort == -1 ? null : PlayerUtil.captureJpegData(mPort);
    }

    /**
     * 截图保存为 JPEG 文件
     *
     * @param path 文件路径
     * @param s    未使用
     */
    @Override
    public int screenshot(String path, String s) {
        JPEGData data = getJPEGData();
        if (data == null) {
            // -1 when no port is open, otherwise the mapped player error.
            return mPort == -1 ? -1 : lastError();
        }
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data.mJpegBuffer, 0, data.mJpegSize);
        } catch (IOException e) {
            Logger.debug("screenshot write fail: " + e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * 录制码流：先写码流头，之后写入到来的数据
     */
    @Override
    public synchronized int startRecord(String path) {
        // Requires an open stream port with a stored head and no recording in progress; file
        // playback stores no head, so it can't be recorded here.
        if (mPort == -1 || mStreamHeader == null || mRecordStream != null) {
            return -1;
        }
        try {
            mRecordStream = new FileOutputStream(path);
            mRecordStream.write(mStreamHeader);
        } catch (IOException e) {
            Logger.debug("startRecord fail: " + e.getMessage());
            // Closes a stream that opened but failed on the head write; if the open itself failed,
            // mRecordStream is still null and this just returns -1.
            stopRecord();
            return -1;
        }
        // Time zero for the seconds that writeRecord reports.
        mRecordStartTime = System.currentTimeMillis();
        mLastRecordSecond = -1;
        return 0;
    }

    /**
     * 本机没有转码器，录制的是原始码流
     */
    @Override
    public int startRecordAndConvert(String path) {
        return startRecord(path);
    }

    @Override
    public synchronized int stopRecord() {
        if (mRecordStream == null) {
            return -1;
        }
        int ret = 0;
        try {
            // The stream is dropped even when close fails, so a new recording can start; only the
            // return value shows the failure.
            mRecordStream.close();
        } catch (IOException e) {
            ret = -1;
        }
        mRecordStream = null;
        return ret;
    }

    /**
     * 数字放大：current 为放大拖动后的矩形，original 中可见的部分换算为图像中的区域
     */
    @Override
    public synchronized int openDigitalZoom(Rect original, Rect current) {
        // An empty current rectangle would divide by zero below, so it is rejected.
        if (mPort == -1 || current.isEmpty()) {
            return -1;
        }
        Player.MPInteger width = new Player.MPInteger();
        Player.MPInteger height = new Player.MPInteger();
        if (!Player.getInstance().getPictureSize(mPort, width, height)) {
            return lastError();
        }
        // Maps the view into picture pixels: each edge's offset from current, scaled by picture
        // size over current size, with multiplication before integer division. For example, view
        // 0,0,1080,608, current -540,-304,1620,912 and a 1920x1080 picture give 540*1920/2160=480,
        // 304*1080/1216=270, 1620*1920/2160=1440 and 912*1080/1216=810, the centred quarter.
        Rect region = new Rect(
                (original.left - current.left) * width.value / current.width(),
                (original.top - current.top) * height.value / current.height(),
                (original.right - current.left) * width.value / current.width(),
                (original.bottom - current.top) * height.value / current.height());
        return result(Player.getInstance().setDisplayRegion(mPort, region, true));
    }

    @Override
    public synchronized int closeDigitalZoom() {
        // A null region with false turns the zoom off.
        return mPort == -1 ? -1 : result(Player.getInstance().setDisplayRegion(mPort, null, false));
    }

    @Override
    public synchronized int enableAudio(boolean enable) {
        if (mPort == -1) {
            return -1;
        }
        return result(enable ? Player.getInstance().playSound(mPort) : Player.getInstance().stopSound(mPort));
    }

    @Override
    public synchronized int setFishEyeMode(int mode, int place) {
        return mPort == -1 ? -1 : result(Player.getInstance().setFishEyeMode(mPort, mode, place));
    }

    @Override
    public synchronized int setFishEyeEnable(boolean enable) {
        return mPort == -1 ? -1 : result(Player.getInstance().setFishEyeEnable(mPort, enable));
    }

    @Override
    public synchronized void setOriginalFECParam(float xs, float ys, int widthPercent, int heightPercent) {
        if (mPort != -1 && !Player.getInstance().setFishEyeParam(mPort, xs, ys, widthPercent, heightPercent)) {
            Logger.debug("Player setFishEyeParam fail! errorCode is " + lastError());
        }
    }

    @Override
    public synchronized int handleFishEyeCorrect(boolean fecOn, float X_C_P, float Y_C_P, float w_R_P, float h_R_P) {
        return mPort == -1 ? -1 : result(Player.getInstance().setFishEyeCorrect(mPort, fecOn, X_C_P, Y_C_P, w_R_P, h_R_P));
    }

    @Override
    public synchronized int setPrivateFatio(float fRatio) {
        return mPort == -1 ? -1 : result(Player.getInstance().setPrivateFatio(mPort, fRatio));
    }

    /**
     * 切换为软解码，结果通过 ChangeSoftCallback 返回
     */
    @Override
    public synchronized int changeSoftDecode() {
        // Switches the open port to soft decoding (0); with no port, ret is -1.
        int ret = mPort == -1 ? -1 : result(Player.getInstance().setHardDecode(mPort, 0));
        // The callback gets true only when ret is 0, so it is also told false when no port is
        // open.
        if (mChangeSoftCallback != null) {
            mChangeSoftCallback.changeResult(ret == 0);
        }
        return ret;
    }

    @Override
    public synchronized int playFile(String filePath) {
        // Opening clears mStreamHeader through closePort, so this port later closes with
        // closeFile.
        int ret = openPort();
        if (ret != 0) {
            return ret;
        }
        if (!Player.getInstance().openFile(mPort, filePath)) {
            return failAndClose();
        }
        return startPort();
    }

    /**
     * @param sliderPercent 文件进度百分比，0 到 100
     */
    @Override
    public synchronized int setCurrentFrame(double sliderPercent) {
        if (mPort == -1) {
            return -1;
        }
        // A negative total means the player failed, so its error is returned.
        int total = Player.getInstance().getFileTotalFrames(mPort);
        if (total < 0) {
            return lastError();
        }
        // Percent is scaled to a frame index and capped at the last frame, with the cast
        // truncating: 250 frames at 40 gives 100, and at 100 gives 249 rather than 250.
        int frame = (int) Math.min(total - 1, total * sliderPercent / 100);
        return result(Player.getInstance().setCurrentFrameNum(mPort, frame));
    }

    @Override
    public synchronized int setExpectedFrameRate(float expectFrameRate) {
        return mPort == -1 ? -1 : result(Player.getInstance().setExpectedFrameRate(mPort, expectFrameRate));
    }

    @Override
    public synchronized int getFrameRate() {
        // Returns the player's frame rate as is, or -1 with no port; it isn't mapped through
        // PlayerErrorMapper.
        return mPort == -1 ? -1 : Player.getInstance().getCurrentFrameRate(mPort);
    }

    @Override
    public synchronized int setDecodeThreadNum(int threadNum) {
        return mPort == -1 ? -1 : result(Player.getInstance().setDecodeThreadNum(mPort, threadNum));
    }

    @Override
    public synchronized long getTotalTime() {
        return mPort == -1 ? -1 : Player.getInstance().getFileTime(mPort);
    }

    @Override
    public synchronized long getPlayedTime() {
        return mPort == -1 ? -1 : Player.getInstance().getPlayedTime(mPort);
    }

    @Override
    public synchronized long getOSDTime() {
        return mPort == -1 ? -1 : Player.getInstance().getOSDTime(mPort);
    }

    @Override
    public synchronized long getTotalTraffic() {
        // Read without checking the port, so it stays available after stop.
        return mTotalTraffic;
    }

    /**
     * 设置显示回调与叠加信息后在当前窗口播放
     */
    private int startPort() {
        // A default config means soft decoding and no OSD, full screen or track frame, since those
        // fields start false.
        PlayConfig config = mPlayConfig != null ? mPlayConfig : new PlayConfig();
        // The display callback and overlay use the forwarders, so later listener changes reach
        // this port without reopening it.
        PlayerUtil.setDisplayCallback(mPort, mStatusForwarder);
        PlayerUtil.setupOverlay(config.fontPath, mPort, config.showOsd, config.displayFullScreen,
                config.showTrackFrame, mPrivateDataForwarder);
        // Decode mode is set before play. Short-circuiting skips play when setHardDecode fails,
        // and either failure closes the port and returns its error.
        if (!Player.getInstance().setHardDecode(mPort, config.hardDecode ? 1 : 0)
                || !Player.getInstance().play(mPort, mSurface)) {
            return failAndClose();
        }
        return 0;
    }

    private void writeRecord(byte[] data, int dataSize) {
        if (mRecordStream == null) {
            return;
        }
        try {
            mRecordStream.write(data, 0, dataSize);
        } catch (IOException e) {
            Logger.debug("record write fail: " + e.getMessage());
            // A write error ends the recording, so later chunks aren't written.
            stopRecord();
            return;
        }
        // Whole seconds since start; the callback fires only when that number changes, so chunks
        // at 200, 900 and 1300 ms report 0, nothing, then 1.
        int second = (int) ((System.currentTimeMillis() - mRecordStartTime) / 1000);
        PlayCallback.RecordCallback callback = mRecordCallback;
        if (second != mLastRecordSecond && callback != null) {
            mLastRecordSecond = second;
            callback.recordTime(second);
        }
    }

    private int failAndClose() {
        // The error is read first, because closePort sets mPort to -1 and the port's error would
        // be lost.
        int ret = lastError();
        closePort();
        return ret;
    }

    /**
     * 关闭当前端口后取一个新端口
     */
    private int openPort() {
        // Any previous port is closed first, so at most one is held.
        closePort();
        mPort = Player.getInstance().getPort();
        // On failure the error is queried with -1, since no port exists.
        return mPort == -1 ? PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(-1)) : 0;
    }

    private void closePort() {
        if (mPort == -1) {
            return;
        }
        // Recording stops before the port goes, so the file isn't left open.
        stopRecord();
        Player.getInstance().stop(mPort);
        // A port that played a stream has its head; one that played a file has none.
        if (mStreamHeader != null) {
            Player.getInstance().closeStream(mPort);
        } else {
            Player.getInstance().closeFile(mPort);
        }
        Player.getInstance().freePort(mPort);
        mPort = -1;
        // Clearing the head means the port of a following playFile closes as a file.
        mStreamHeader = null;
    }

    private int result(boolean success) {
        // Maps a Player boolean result to 0 or the converted error.
        return success ? 0 : lastError();
    }

    private int lastError() {
        // Uses the current mPort, so it must be called before closePort.
        return PlayerErrorMapper.convertErrorCode(Player.getInstance().getLastError(mPort));
    }
}
