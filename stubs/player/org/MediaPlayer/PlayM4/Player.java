/*
 * Stand-in for the maker's decoder and renderer, which can't be had here. It keeps state per
 * port and reads the stream it is fed (head, then data) as a run of JPEG frames (FFD8 ... FFD9).
 * Each frame shown reports the width and height of its SOF marker to the display callback, and
 * a COM segment (FFFE) in a frame goes to the private-data callback, its first byte as the data
 * type. Frames are FRAME_INTERVAL_MS apart in played and OSD time; a file of JPEG frames plays on
 * a thread of its own at that interval divided by the speed. Nothing is drawn: a surface is only
 * kept. A failed call returns false (or -1) and getLastError says why.
 */
package org.MediaPlayer.PlayM4;

import android.graphics.Rect;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Player {
    public static final int NOERROR = 0;
    /** an argument is out of range */
    public static final int PARA_OVER = 1;
    /** the port is not open, or the call comes in the wrong order */
    public static final int ORDER_ERROR = 2;
    /** the stream head is not the start of a JPEG frame */
    public static final int HEAD_ERROR = 3;
    /** no frame has been shown yet */
    public static final int NO_PICTURE = 4;
    /** the file can't be read or holds no frame */
    public static final int FILE_ERROR = 5;
    /** every port is in use */
    public static final int PORT_FULL = 6;
    /** the data does not fit the buffer */
    public static final int BUF_OVER = 7;

    public static final int FRAME_INTERVAL_MS = 40;
    private static final int MAX_PORTS = 16;
    private static final float MAX_SPEED = 16f;
    private static final Player INSTANCE = new Player();

    public static class MPInteger {
        public int value;
    }

    private static class Port {
        boolean streamOpen;
        int bufLimit;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        List<byte[]> fileFrames;
        int fileIndex;
        Thread fileThread;
        Surface surface;
        boolean playing;
        boolean paused;
        float speed = 1f;
        int decoderType;
        byte[] lastFrame;
        int width;
        int height;
        long shownFrames;
        long osdBase;
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerIVSDrawFunCB ivsCB;
        Rect displayRegion;
        boolean sound;
        float privateRatio = 1f;
        int overlayFlag;
        String fontPath;
        int renderFlags;
        Map<Integer, Integer> renderSubFlags = new HashMap<>();
        boolean fishEyeOn;
        int fishEyeMode;
        int fishEyePlace;
        float[] fishEyeParam;
        float[] fishEyeCorrect;
        float expectedFrameRate;
        int decodeThreads = 1;
    }

    /** What a frame's markers say: its size and its private data, if any. */
    private static class FrameInfo {
        int width;
        int height;
        byte[] privateData;
    }

    private final Port[] ports = new Port[MAX_PORTS];
    private final int[] errors = new int[MAX_PORTS];
    private volatile int lastGlobalError;

    public static Player getInstance() {
        return INSTANCE;
    }

    public synchronized int getPort() {
        for (int i = 0; i < MAX_PORTS; i++) {
            if (ports[i] == null) {
                ports[i] = new Port();
                errors[i] = NOERROR;
                return i;
            }
        }
        lastGlobalError = PORT_FULL;
        return -1;
    }

    public boolean freePort(int port) {
        if (!stop(port)) {
            return false;
        }
        synchronized (this) {
            ports[port] = null;
        }
        return true;
    }

    public synchronized int getLastError(int port) {
        return port >= 0 && port < MAX_PORTS ? errors[port] : lastGlobalError;
    }

    public boolean openStream(int port, byte[] head, int headSize, int bufPoolSize) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (p.streamOpen || p.fileFrames != null) {
                return fail(port, ORDER_ERROR);
            }
            if (head == null || headSize <= 0 || headSize > head.length || bufPoolSize <= 0) {
                return fail(port, PARA_OVER);
            }
            if (headSize < 3 || head[0] != (byte) 0xFF || head[1] != (byte) 0xD8 || head[2] != (byte) 0xFF) {
                return fail(port, HEAD_ERROR);
            }
            p.streamOpen = true;
            p.bufLimit = bufPoolSize;
            p.pending.reset();
            p.pending.write(head, 0, headSize);
            p.osdBase = System.currentTimeMillis();
            return true;
        }
    }

    public boolean closeStream(int port) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        stop(port);
        synchronized (p) {
            p.streamOpen = false;
            p.pending.reset();
            return true;
        }
    }

    public boolean openFile(int port, String path) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        if (path == null) {
            return fail(port, PARA_OVER);
        }
        List<byte[]> frames = new ArrayList<>();
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(Files.readAllBytes(new File(path).toPath()));
            takeFrames(data, frames);
        } catch (IOException e) {
            return fail(port, FILE_ERROR);
        }
        synchronized (p) {
            if (p.streamOpen || p.fileFrames != null) {
                return fail(port, ORDER_ERROR);
            }
            if (frames.isEmpty()) {
                return fail(port, FILE_ERROR);
            }
            p.fileFrames = frames;
            p.fileIndex = 0;
            p.osdBase = new File(path).lastModified();
            return true;
        }
    }

    public boolean closeFile(int port) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        stop(port);
        synchronized (p) {
            p.fileFrames = null;
            return true;
        }
    }

    public boolean play(int port, Surface surface) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (surface == null) {
                return fail(port, PARA_OVER);
            }
            if (!p.streamOpen && p.fileFrames == null) {
                return fail(port, ORDER_ERROR);
            }
            p.surface = surface;
            p.playing = true;
            p.paused = false;
        }
        startFileThread(port, p);
        showPending(port, p);
        return true;
    }

    public boolean setVideoWindow(int port, Surface surface) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (surface == null) {
                return fail(port, PARA_OVER);
            }
            p.surface = surface;
            return true;
        }
    }

    public boolean stop(int port) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            p.playing = false;
            p.paused = false;
            if (p.fileThread != null) {
                p.fileThread.interrupt();
                p.fileThread = null;
            }
            return true;
        }
    }

    /**
     * @param pause 1 pauses, 0 resumes
     */
    public boolean pause(int port, int pause) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.playing) {
                return fail(port, ORDER_ERROR);
            }
            if (pause != 0 && pause != 1) {
                return fail(port, PARA_OVER);
            }
            p.paused = pause == 1;
        }
        showPending(port, p);
        return true;
    }

    public boolean inputData(int port, byte[] data, int len) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.streamOpen) {
                return fail(port, ORDER_ERROR);
            }
            if (data == null || len <= 0 || len > data.length) {
                return fail(port, PARA_OVER);
            }
            if (p.pending.size() + len > p.bufLimit) {
                return fail(port, BUF_OVER);
            }
            p.pending.write(data, 0, len);
        }
        // Frames are shown right away on the caller's thread, so both callbacks run inside
        // inputData (and inside play and pause). The real library decodes and shows frames on
        // threads of its own and calls back from those threads.
        showPending(port, p);
        return true;
    }

    public boolean resetSourceBuffer(int port) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.streamOpen) {
                return fail(port, ORDER_ERROR);
            }
            p.pending.reset();
            return true;
        }
    }

    public boolean fast(int port) {
        return changeSpeed(port, 2f);
    }

    public boolean slow(int port) {
        return changeSpeed(port, 0.5f);
    }

    public int getDecoderType(int port) {
        Port p = open(port);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            return p.decoderType;
        }
    }

    /**
     * @param hard 1 decodes in hardware, 0 in software; fisheye needs software decoding
     */
    public boolean setHardDecode(int port, int hard) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (hard != 0 && hard != 1) {
                return fail(port, PARA_OVER);
            }
            if (hard == 1 && p.fishEyeOn) {
                return fail(port, ORDER_ERROR);
            }
            // Only the flag is stored: nothing is decoded in either mode, and getDecoderType hands
            // back this value as set. The real library actually switches between a hardware and a
            // software decoder.
            p.decoderType = hard;
            return true;
        }
    }

    public boolean getPictureSize(int port, MPInteger width, MPInteger height) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (width == null || height == null) {
                return fail(port, PARA_OVER);
            }
            if (p.lastFrame == null) {
                return fail(port, NO_PICTURE);
            }
            width.value = p.width;
            height.value = p.height;
            return true;
        }
    }

    /**
     * Copies the JPEG bytes of the last frame shown. With a null buffer only the size is given.
     */
    public boolean getBmpEx(int port, byte[] buf, int bufSize, MPInteger size) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (size == null) {
                return fail(port, PARA_OVER);
            }
            if (p.lastFrame == null) {
                return fail(port, NO_PICTURE);
            }
            size.value = p.lastFrame.length;
            if (buf == null) {
                return true;
            }
            if (bufSize < p.lastFrame.length || buf.length < p.lastFrame.length) {
                return fail(port, BUF_OVER);
            }
            // The stored JPEG bytes are copied unchanged, so size gives the JPEG's length. The
            // real library fills the buffer with a BMP picture of the decoded frame.
            System.arraycopy(p.lastFrame, 0, buf, 0, p.lastFrame.length);
            return true;
        }
    }

    public boolean setDisplayCB(int port, PlayerCallBack.PlayerDisplayCB callback) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            p.displayCB = callback;
            return true;
        }
    }

    public boolean setIVSDrawFunCallback(int port, PlayerCallBack.PlayerIVSDrawFunCB callback) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            p.ivsCB = callback;
            return true;
        }
    }

    public boolean setPrivateFatio(int port, float ratio) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!(ratio > 0f)) {
                return fail(port, PARA_OVER);
            }
            p.privateRatio = ratio;
            return true;
        }
    }

    public boolean setOverlayPriInfoFlag(int port, int flag, int enable, String fontPath) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (enable != 0 && enable != 1) {
                return fail(port, PARA_OVER);
            }
            p.overlayFlag = enable == 1 ? p.overlayFlag | flag : p.overlayFlag & ~flag;
            p.fontPath = fontPath;
            return true;
        }
    }

    public boolean renderPrivateData(int port, int type, int enable) {
        return renderPrivateDataEx(port, type, -1, enable);
    }

    /**
     * @param subType a sub-flag of the type, or -1 for the type itself
     */
    public boolean renderPrivateDataEx(int port, int type, int subType, int enable) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (type <= 0 || type > 32 || Integer.bitCount(type) != 1 || subType == 0
                    || (enable != 0 && enable != 1)) {
                return fail(port, PARA_OVER);
            }
            if (subType == -1) {
                p.renderFlags = enable == 1 ? p.renderFlags | type : p.renderFlags & ~type;
            } else {
                int sub = p.renderSubFlags.containsKey(type) ? p.renderSubFlags.get(type) : 0;
                p.renderSubFlags.put(type, enable == 1 ? sub | subType : sub & ~subType);
            }
            return true;
        }
    }

    /**
     * Shows only the given part of the picture, in picture pixels; enable false shows it whole.
     */
    public boolean setDisplayRegion(int port, Rect region, boolean enable) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!enable) {
                p.displayRegion = null;
                return true;
            }
            if (p.lastFrame == null) {
                return fail(port, NO_PICTURE);
            }
            if (region == null || region.isEmpty() || region.left < 0 || region.top < 0
                    || region.right > p.width || region.bottom > p.height) {
                return fail(port, PARA_OVER);
            }
            p.displayRegion = new Rect(region);
            return true;
        }
    }

    public boolean playSound(int port) {
        return setSound(port, true);
    }

    public boolean stopSound(int port) {
        return setSound(port, false);
    }

    public boolean setFishEyeEnable(int port, boolean enable) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (enable && p.decoderType == 1) {
                return fail(port, ORDER_ERROR);
            }
            p.fishEyeOn = enable;
            if (!enable) {
                p.fishEyeMode = 0;
                p.fishEyeCorrect = null;
            }
            return true;
        }
    }

    /**
     * @param mode  correction, 1 to 4
     * @param place mounting, 1 to 3
     */
    public boolean setFishEyeMode(int port, int mode, int place) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.fishEyeOn) {
                return fail(port, ORDER_ERROR);
            }
            if (mode < 1 || mode > 4 || place < 1 || place > 3) {
                return fail(port, PARA_OVER);
            }
            p.fishEyeMode = mode;
            p.fishEyePlace = place;
            return true;
        }
    }

    /**
     * The fisheye circle: its start as fractions of the picture, its size in percent.
     */
    public boolean setFishEyeParam(int port, float xs, float ys, int widthPercent, int heightPercent) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!isFraction(xs) || !isFraction(ys) || widthPercent <= 0 || widthPercent > 100
                    || heightPercent <= 0 || heightPercent > 100) {
                return fail(port, PARA_OVER);
            }
            p.fishEyeParam = new float[]{xs, ys, widthPercent, heightPercent};
            return true;
        }
    }

    public boolean setFishEyeCorrect(int port, boolean on, float centerX, float centerY, float width, float height) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.fishEyeOn || p.fishEyeMode == 0) {
                return fail(port, ORDER_ERROR);
            }
            if (!isFraction(centerX) || !isFraction(centerY) || !isFraction(width) || !isFraction(height)) {
                return fail(port, PARA_OVER);
            }
            p.fishEyeCorrect = on ? new float[]{centerX, centerY, width, height} : null;
            return true;
        }
    }

    public boolean setExpectedFrameRate(int port, float frameRate) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!(frameRate > 0f)) {
                return fail(port, PARA_OVER);
            }
            p.expectedFrameRate = frameRate;
            return true;
        }
    }

    /**
     * Frames shown a second: the frame interval at the current speed, held to the expected rate.
     */
    public int getCurrentFrameRate(int port) {
        Port p = open(port);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.lastFrame == null) {
                return 0;
            }
            float rate = 1000f / FRAME_INTERVAL_MS * p.speed;
            if (p.expectedFrameRate > 0f) {
                rate = Math.min(rate, p.expectedFrameRate);
            }
            return Math.round(rate);
        }
    }

    public boolean setDecodeThreadNum(int port, int threadNum) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (threadNum < 1 || threadNum > 8) {
                return fail(port, PARA_OVER);
            }
            p.decodeThreads = threadNum;
            return true;
        }
    }

    public int getFileTotalFrames(int port) {
        Port p = open(port);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.fileFrames == null) {
                fail(port, ORDER_ERROR);
                return -1;
            }
            return p.fileFrames.size();
        }
    }

    public boolean setCurrentFrameNum(int port, int frameNum) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (p.fileFrames == null) {
                return fail(port, ORDER_ERROR);
            }
            if (frameNum < 0 || frameNum >= p.fileFrames.size()) {
                return fail(port, PARA_OVER);
            }
            p.fileIndex = frameNum;
        }
        startFileThread(port, p);
        return true;
    }

    /** Milliseconds in the open file, -1 without one. */
    public long getFileTime(int port) {
        int frames = getFileTotalFrames(port);
        return frames < 0 ? -1 : (long) frames * FRAME_INTERVAL_MS;
    }

    /** Milliseconds played: the file position, or the frames of the stream shown. */
    public long getPlayedTime(int port) {
        Port p = open(port);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            return playedTime(p);
        }
    }

    /** Time of the frame shown, in milliseconds since the epoch. */
    public long getOSDTime(int port) {
        Port p = open(port);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.lastFrame == null) {
                fail(port, NO_PICTURE);
                return -1;
            }
            // The base is the time the stream was opened, or the file's last-modified time, plus
            // frames times FRAME_INTERVAL_MS. The real library takes this time from the stream
            // itself.
            return p.osdBase + playedTime(p);
        }
    }

    private static long playedTime(Port p) {
        return (p.fileFrames != null ? p.fileIndex : p.shownFrames) * FRAME_INTERVAL_MS;
    }

    private boolean setSound(int port, boolean on) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (p.sound == on) {
                return fail(port, ORDER_ERROR);
            }
            // Only a flag changes and no audio is decoded or played, unlike the real library,
            // which plays the stream's sound.
            p.sound = on;
            return true;
        }
    }

    private boolean changeSpeed(int port, float factor) {
        Port p = open(port);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            if (!p.streamOpen && p.fileFrames == null) {
                return fail(port, ORDER_ERROR);
            }
            float speed = p.speed * factor;
            if (speed > MAX_SPEED || speed < 1f / MAX_SPEED) {
                return fail(port, PARA_OVER);
            }
            p.speed = speed;
            return true;
        }
    }

    private void startFileThread(final int port, final Port p) {
        synchronized (p) {
            if (!p.playing || p.fileFrames == null || (p.fileThread != null && p.fileThread.isAlive())) {
                return;
            }
            p.fileThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    playFileFrames(port, p);
                }
            }, "PlayM4-file-" + port);
            p.fileThread.start();
        }
    }

    private void playFileFrames(int port, Port p) {
        Thread self = Thread.currentThread();
        while (true) {
            byte[] frame = null;
            long sleep;
            synchronized (p) {
                if (p.fileThread != self || p.fileFrames == null || p.fileIndex >= p.fileFrames.size()) {
                    return;
                }
                if (!p.paused) {
                    frame = p.fileFrames.get(p.fileIndex++);
                }
                sleep = (long) (FRAME_INTERVAL_MS / p.speed);
            }
            if (frame != null) {
                show(port, p, frame);
            }
            try {
                Thread.sleep(sleep);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void showPending(int port, Port p) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (p) {
            if (!p.playing || p.paused || !p.streamOpen) {
                return;
            }
            takeFrames(p.pending, frames);
        }
        for (byte[] frame : frames) {
            show(port, p, frame);
        }
    }

    /**
     * Moves each whole frame (SOI to EOI) out of the buffer; bytes before a SOI are dropped and a
     * frame not yet ended stays.
     */
    private static void takeFrames(ByteArrayOutputStream buffer, List<byte[]> frames) {
        byte[] data = buffer.toByteArray();
        int pos = 0;
        while (true) {
            int soi = indexOf(data, pos, (byte) 0xD8);
            if (soi < 0) {
                pos = data.length > 0 && data[data.length - 1] == (byte) 0xFF ? data.length - 1 : data.length;
                break;
            }
            int eoi = indexOf(data, soi + 2, (byte) 0xD9);
            if (eoi < 0) {
                pos = soi;
                break;
            }
            byte[] frame = new byte[eoi + 2 - soi];
            System.arraycopy(data, soi, frame, 0, frame.length);
            frames.add(frame);
            pos = eoi + 2;
        }
        buffer.reset();
        buffer.write(data, pos, data.length - pos);
    }

    private static int indexOf(byte[] data, int from, byte marker) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == (byte) 0xFF && data[i + 1] == marker) {
                return i;
            }
        }
        return -1;
    }

    private void show(int port, Port p, byte[] frame) {
        FrameInfo info = readMarkers(frame);
        if (info == null) {
            return;
        }
        PlayerCallBack.PlayerDisplayCB displayCB;
        PlayerCallBack.PlayerIVSDrawFunCB ivsCB;
        long played;
        long stamp;
        synchronized (p) {
            p.lastFrame = frame;
            p.width = info.width;
            p.height = info.height;
            p.shownFrames++;
            played = playedTime(p);
            stamp = p.osdBase + played;
            displayCB = p.displayCB;
            ivsCB = p.ivsCB;
        }
        if (displayCB != null) {
            // The display callback gets the compressed JPEG bytes, type 1 and the played
            // milliseconds as the stamp. The real library passes decoded picture data here.
            displayCB.onDisplay(port, frame, frame.length, info.width, info.height, (int) played, 1, 0);
        }
        if (ivsCB != null && info.privateData != null && info.privateData.length > 1) {
            byte[] data = new byte[info.privateData.length - 1];
            System.arraycopy(info.privateData, 1, data, 0, data.length);
            ivsCB.onIVSDrawFun(0, port, info.width, info.height, getCurrentFrameRate(port), (int) (stamp >>> 32),
                    (int) stamp, data.length, info.privateData[0], data);
        }
    }

    /**
     * Reads the frame's size from its SOF marker and its private data from a COM segment; null
     * when it has no SOF.
     */
    private static FrameInfo readMarkers(byte[] frame) {
        FrameInfo info = new FrameInfo();
        int i = 2;
        while (i + 4 <= frame.length && frame[i] == (byte) 0xFF) {
            int marker = frame[i + 1] & 0xFF;
            int length = ((frame[i + 2] & 0xFF) << 8) | (frame[i + 3] & 0xFF);
            if (marker == 0xDA || i + 2 + length > frame.length) {
                break;
            }
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC
                    && length >= 7) {
                info.height = ((frame[i + 5] & 0xFF) << 8) | (frame[i + 6] & 0xFF);
                info.width = ((frame[i + 7] & 0xFF) << 8) | (frame[i + 8] & 0xFF);
            } else if (marker == 0xFE) {
                info.privateData = new byte[length - 2];
                System.arraycopy(frame, i + 4, info.privateData, 0, length - 2);
            }
            i += 2 + length;
        }
        return info.width > 0 && info.height > 0 ? info : null;
    }

    private static boolean isFraction(float value) {
        return value >= 0f && value <= 1f;
    }

    private synchronized Port open(int port) {
        if (port < 0 || port >= MAX_PORTS || ports[port] == null) {
            if (port >= 0 && port < MAX_PORTS) {
                errors[port] = ORDER_ERROR;
            } else {
                lastGlobalError = ORDER_ERROR;
            }
            return null;
        }
        return ports[port];
    }

    private boolean fail(int port, int error) {
        errors[port] = error;
        return false;
    }
}
