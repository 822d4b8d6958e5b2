/*
 * Stand-in for the streaming server and the native client library behind HPSClient: a Robolectric
 * shadow of its native methods (the libraries are not loaded). A url names a local file (a file:
 * url or a path). Play and playback stream that file on a thread of their own: one STREAM_HEAD
 * packet (its first HEAD_SIZE bytes), then STREAM_DATA packets; live play starts the file again at
 * its end, playback ends with STREAM_PLAYBACK_FINISH. Voice talk reads a WAV file: its format tag
 * gives the encode type (6 A-law: 0xC001, 7 mu-law: 0xC002, any other tag as it is) and the bytes
 * of its data chunk, and only those, are sent as VOICE_DATA. A broadcast's url names the file that
 * stands for the device; what is sent on a session is kept and read back with getSentVoiceData.
 * Failures set getLastError to one of ERR_*.
 */
package com.hikvision.hpsclient;

import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every session, its last error and the voice data sent on it in static maps, so they
 * outlive a single test until finishLib, which destroys the sessions but leaves ERRORS and SENT as
 * they are. createSession hands out ids from 1 upward only after initLib; a failure on a known id
 * is stored under that id, otherwise in globalError, which getLastError(-1) returns. Each play,
 * playback or talk runs stream on a new thread named HPSClient-<id>; stop clears s.thread before
 * interrupting it, and the loop compares s.thread with itself, so a stopped or restarted session's
 * old thread leaves at its next check. Pause, resume, changeRate, forceIFrame and recordStream
 * need such a thread set.
 */
@Implements(value = HPSClient.class, isInAndroidSdk = false)
public class ShadowHPSClient {
    public static final int ERR_NOT_INIT = 1;
    public static final int ERR_NO_SESSION = 2;
    public static final int ERR_URL = 3;
    public static final int ERR_PARAM = 4;
    public static final int ERR_STATE = 5;
    public static final int ERR_STREAM = 6;

    static final int HEAD_SIZE = 40;
    private static final int CHUNK_SIZE = 512;
    private static final int VOICE_CHUNK_SIZE = 160;
    private static final int PACKET_INTERVAL_MS = 10;
    private static final int VOICE_INTERVAL_MS = 20;

    private static volatile boolean inited;
    private static int nextSession = 1;
    private static volatile int globalError;
    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> ERRORS = new ConcurrentHashMap<>();
    private static final Map<Integer, ByteArrayOutputStream> SENT = new ConcurrentHashMap<>();

    private static class Session {
        final int id;
        volatile Thread thread;
        Runnable body;
        volatile boolean paused;
        volatile float rate = 1f;
        volatile boolean forceIFrame;
        boolean playback;
        int encodeType = -1;
        File broadcastTarget;
        HPSBroadcastDataCallBack broadcastCallback;
        int rtspTimeout;
        int extractFrame;
        byte[] head;
        volatile FileOutputStream record;

        Session(int id) {
            this.id = id;
        }
    }

    /** Sends a packet to whichever callback the session was started with. */
    private interface PacketSink {
        void packet(int type, byte[] data, int len);

        void exception(int msgcode, int msgdata);
    }

    /**
     * Skips the library loads; the rest of HPSClient's static set-up, its Gson cache, is done
     * here.
     */
    @Implementation
    protected static void __staticInitializer__() {
        ReflectionHelpers.setStaticField(HPSClient.class, "GSONS", new ConcurrentHashMap<String, Object>());
    }

    @Implementation
    protected static boolean initLib(boolean isCallCrypt) {
        inited = true;
        return true;
    }

    @Implementation
    protected static boolean finishLib() {
        for (Integer id : SESSIONS.keySet()) {
            destroySession(id);
        }
        inited = false;
        return true;
    }

    @Implementation
    protected static synchronized int createSession() {
        if (!inited) {
            globalError = ERR_NOT_INIT;
            return -1;
        }
        int id = nextSession++;
        SESSIONS.put(id, new Session(id));
        ERRORS.put(id, 0);
        return id;
    }

    @Implementation
    protected static boolean startRealPlay(int sessionId, final HPSDataCallback hpsDataCallback, String url,
                                           String referer, int refererSize, String watermakerConfigJson, int watermakerConfigJsonLen) {
        return startStream(sessionId, hpsDataCallback, url, referer, refererSize,
                watermakerConfigJson, watermakerConfigJsonLen, false);
    }

    @Implementation
    protected static boolean playbackByTime(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                            String referer, int refererSize, AbsTime tStart, AbsTime tEnd) {
        if (!isTimeRange(tStart, tEnd)) {
            return fail(sessionId, ERR_PARAM);
        }
        return startStream(sessionId, hpsDataCallback, url, referer, refererSize, "", 0, true);
    }

    @Implementation
    protected static boolean playbackByTimeEx(int sessionId, HPSDataCallback hpsDataCallback, String url,
                                              String referer, int refererSize, String from_time, String to_time,
                                              String watermakerConfigJson, int watermakerConfigJsonLen) {
        if (TextUtils.isEmpty(from_time) || TextUtils.isEmpty(to_time) || to_time.compareTo(from_time) <= 0) {
            return fail(sessionId, ERR_PARAM);
        }
        return startStream(sessionId, hpsDataCallback, url, referer, refererSize,
                watermakerConfigJson, watermakerConfigJsonLen, true);
    }

    @Implementation
    protected static boolean startVoiceTalk(int sessionId, final HPSVoiceDataCallBack callback, String url,
                                            String referer, int refererSize) {
        final Session s = idleSession(sessionId, callback, referer, refererSize, "", 0);
        if (s == null) {
            return false;
        }
        final File file = localFile(url);
        byte[] wav = file == null ? null : readFile(file);
        if (wav == null) {
            return fail(sessionId, ERR_URL);
        }
        int[] format = readWav(wav);
        if (format == null) {
            return fail(sessionId, ERR_URL);
        }
        s.encodeType = format[0] == 6 ? 0xC001 : format[0] == 7 ? 0xC002 : format[0];
        final int dataStart = format[1];
        final int dataLength = format[2];
        start(s, new Runnable() {
            @Override
            public void run() {
                stream(s, file, dataStart, dataLength, false, VOICE_CHUNK_SIZE, VOICE_INTERVAL_MS, HPSClient.VOICE_DATA, new PacketSink() {
                    @Override
                    public void packet(int type, byte[] data, int len) {
                        callback.onHPSVoiceData(s.id, type, data, len);
                    }

                    @Override
                    public void exception(int msgcode, int msgdata) {
                        callback.onHPSVoiceException(s.id, msgcode, msgdata);
                    }
                });
            }
        });
        return true;
    }

    @Implementation
    protected static boolean startBroadcast(int sessionId, HPSBroadcastDataCallBack callback, String url,
                                            String indexcode, String referer, int refererSize) {
        Session s = idleSession(sessionId, callback, referer, refererSize, "", 0);
        if (s == null) {
            return false;
        }
        if (TextUtils.isEmpty(indexcode)) {
            return fail(sessionId, ERR_PARAM);
        }
        File target = localFile(url);
        if (target == null || !target.isFile()) {
            return fail(sessionId, ERR_URL);
        }
        s.broadcastTarget = target;
        s.broadcastCallback = callback;
        return true;
    }

    @Implementation
    protected static boolean destroySession(int sessionId) {
        if (!stop(sessionId)) {
            return false;
        }
        SESSIONS.remove(sessionId);
        return true;
    }

    @Implementation
    protected static int getLastError(int sessionId) {
        Integer error = ERRORS.get(sessionId);
        return error != null ? error : sessionId == -1 ? globalError : ERR_NO_SESSION;
    }

    @Implementation
    protected static boolean setRtspTimeout(int sessionId, int timeoutSecs) {
        Session s = session(sessionId);
        if (s == null) {
            return false;
        }
        if (timeoutSecs <= 0) {
            return fail(sessionId, ERR_PARAM);
        }
        s.rtspTimeout = timeoutSecs;
        return true;
    }

    /**
     * The next packet starts at the next frame (FFD8) of the stream.
     */
    @Implementation
    protected static boolean forceIFrame(int sessionId) {
        Session s = streamingSession(sessionId);
        if (s == null) {
            return false;
        }
        s.forceIFrame = true;
        return true;
    }

    @Implementation
    protected static boolean setExtractFrame(int sessionId, int frame_interval) {
        Session s = session(sessionId);
        if (s == null) {
            return false;
        }
        if (frame_interval < 0) {
            return fail(sessionId, ERR_PARAM);
        }
        s.extractFrame = frame_interval;
        return true;
    }

    /**
     * Plays the playback again from its start.
     */
    @Implementation
    protected static boolean randomPlayByAbs(int sessionId, AbsTime tStart, AbsTime tEnd) {
        Session s = session(sessionId);
        if (s == null) {
            return false;
        }
        if (!s.playback) {
            return fail(sessionId, ERR_STATE);
        }
        if (!isTimeRange(tStart, tEnd)) {
            return fail(sessionId, ERR_PARAM);
        }
        s.forceIFrame = false;
        start(s, s.body);
        return true;
    }

    @Implementation
    protected static boolean stop(int sessionId) {
        Session s = session(sessionId);
        if (s == null) {
            return false;
        }
        Thread thread = s.thread;
        s.thread = null;
        if (thread != null) {
            thread.interrupt();
        }
        s.broadcastTarget = null;
        closeRecord(s);
        return true;
    }

    @Implementation
    protected static boolean pause(int sessionId) {
        Session s = streamingSession(sessionId);
        if (s == null) {
            return false;
        }
        s.paused = true;
        return true;
    }

    @Implementation
    protected static boolean resume(int sessionId) {
        Session s = streamingSession(sessionId);
        if (s == null) {
            return false;
        }
        s.paused = false;
        return true;
    }

    @Implementation
    protected static boolean changeRate(int sessionId, float fSpeed) {
        Session s = streamingSession(sessionId);
        if (s == null) {
            return false;
        }
        if (!(fSpeed > 0f) || fSpeed > 16f) {
            return fail(sessionId, ERR_PARAM);
        }
        s.rate = fSpeed;
        return true;
    }

    @Implementation
    protected static boolean getAudioInfo(int sessionId, AudioParam outputAudioParam) {
        Session s = session(sessionId);
        if (s == null) {
            return false;
        }
        if (outputAudioParam == null) {
            return fail(sessionId, ERR_PARAM);
        }
        if (s.encodeType == -1) {
            return fail(sessionId, ERR_STATE);
        }
        outputAudioParam.encodeType = s.encodeType;
        return true;
    }

    /**
     * Keeps what is sent on a talk or broadcast session. A broadcast whose device file is gone
     * reports an exception instead.
     */
    @Implementation
    protected static boolean sendVoiceData(int sessionId, byte[] voiceData, int dataSize) {
        Session s = session(sessionId);
        if (s == null) {
            return false;
        }
        if (s.encodeType == -1 && s.broadcastTarget == null) {
            return fail(sessionId, ERR_STATE);
        }
        if (voiceData == null || dataSize <= 0 || dataSize > voiceData.length) {
            return fail(sessionId, ERR_PARAM);
        }
        if (s.broadcastTarget != null && !s.broadcastTarget.isFile()) {
            s.broadcastCallback.onHPSBroadcastException(sessionId, HPSClient.HPS_MSGOPT_SEND_HEARTBEAT_FAIL,
                    ERR_STREAM, "broadcast device is gone");
            return fail(sessionId, ERR_STREAM);
        }
        ByteArrayOutputStream sent = SENT.get(sessionId);
        if (sent == null) {
            sent = new ByteArrayOutputStream();
            SENT.put(sessionId, sent);
        }
        synchronized (sent) {
            sent.write(voiceData, 0, dataSize);
        }
        return true;
    }

    /**
     * Writes the session's stream, head first, into a file in the folder.
     */
    @Implementation
    protected static boolean recordStream(int sessionId, String strRecordFileDir) {
        Session s = streamingSession(sessionId);
        if (s == null) {
            return false;
        }
        if (strRecordFileDir == null || !new File(strRecordFileDir).isDirectory()) {
            return fail(sessionId, ERR_PARAM);
        }
        if (s.record != null) {
            return fail(sessionId, ERR_STATE);
        }
        try {
            FileOutputStream record = new FileOutputStream(new File(strRecordFileDir, "stream_" + sessionId + ".dat"));
            if (s.head != null) {
                record.write(s.head);
            }
            s.record = record;
        } catch (IOException e) {
            return fail(sessionId, ERR_STREAM);
        }
        return true;
    }

    /**
     * What was sent on a session with sendVoiceData, for a test to read back.
     */
    public static byte[] getSentVoiceData(int sessionId) {
        ByteArrayOutputStream sent = SENT.get(sessionId);
        if (sent == null) {
            return new byte[0];
        }
        synchronized (sent) {
            return sent.toByteArray();
        }
    }

    private static boolean startStream(int sessionId, final HPSDataCallback callback, String url,
                                       String referer, int refererSize, String watermark, int watermarkLen,
                                       final boolean playback) {
        final Session s = idleSession(sessionId, callback, referer, refererSize, watermark, watermarkLen);
        if (s == null) {
            return false;
        }
        final File file = localFile(url);
        if (file == null) {
            return fail(sessionId, ERR_URL);
        }
        s.playback = playback;
        start(s, new Runnable() {
            @Override
            public void run() {
                stream(s, file, 0, -1, playback, CHUNK_SIZE, PACKET_INTERVAL_MS, HPSClient.STREAM_DATA, new PacketSink() {
                    @Override
                    public void packet(int type, byte[] data, int len) {
                        callback.onHPSStreamData(s.id, type, data, len);
                    }

                    @Override
                    public void exception(int msgcode, int msgdata) {
                        callback.onHPSException(s.id, msgcode, msgdata);
                    }
                });
            }
        });
        return true;
    }

    /**
     * Sends the file from offset, length bytes of it or, with a negative length, up to its end: for
     * STREAM_DATA first a head, then packets of chunkSize every interval (divided by the rate); at
     * the end a playback finishes and anything else starts the file again. A file that can't be read
     * again ends the stream with an exception.
     */
    private static void stream(Session s, File file, int offset, int length, boolean playback, int chunkSize,
                               int intervalMs, int dataType, PacketSink sink) {
        Thread self = Thread.currentThread();
        boolean headSent = dataType != HPSClient.STREAM_DATA;
        while (s.thread == self) {
            byte[] content = readFile(file);
            if (content == null) {
                sink.exception(HPSClient.HPS_MSGOPT_SEND_HEARTBEAT_FAIL, ERR_STREAM);
                return;
            }
            int pos = offset;
            int end = length < 0 ? content.length : Math.min(offset + length, content.length);
            if (!headSent) {
                int len = Math.min(HEAD_SIZE, content.length);
                s.head = new byte[len];
                System.arraycopy(content, 0, s.head, 0, len);
                send(s, sink, HPSClient.STREAM_HEAD, s.head, len);
                headSent = true;
                pos = len;
            }
            while (pos < end) {
                try {
                    Thread.sleep((long) (intervalMs / s.rate));
                    while (s.paused) {
                        Thread.sleep(intervalMs);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                if (s.thread != self) {
                    return;
                }
                if (s.forceIFrame) {
                    s.forceIFrame = false;
                    pos = nextFrame(content, pos);
                }
                int len = Math.min(chunkSize, end - pos);
                byte[] packet = new byte[len];
                System.arraycopy(content, pos, packet, 0, len);
                send(s, sink, dataType, packet, len);
                pos += len;
            }
            if (playback) {
                send(s, sink, HPSClient.STREAM_PLAYBACK_FINISH, new byte[0], 0);
                return;
            }
        }
    }

    private static void send(Session s, PacketSink sink, int type, byte[] data, int len) {
        FileOutputStream record = s.record;
        if (record != null && len > 0) {
            try {
                record.write(data, 0, len);
            } catch (IOException e) {
                closeRecord(s);
            }
        }
        sink.packet(type, data, len);
    }

    private static int nextFrame(byte[] content, int pos) {
        for (int i = pos; i + 1 < content.length; i++) {
            if (content[i] == (byte) 0xFF && content[i + 1] == (byte) 0xD8) {
                return i;
            }
        }
        return content.length;
    }

    private static void start(Session s, Runnable body) {
        Thread thread = new Thread(body, "HPSClient-" + s.id);
        s.body = body;
        s.thread = thread;
        thread.start();
    }

    private static void closeRecord(Session s) {
        FileOutputStream record = s.record;
        s.record = null;
        if (record != null) {
            try {
                record.close();
            } catch (IOException ignored) {
                // the recording ends either way
            }
        }
    }

    /**
     * A session with nothing started on it, after the arguments that every start takes are checked.
     */
    private static Session idleSession(int sessionId, Object callback, String referer, int refererSize,
                                       String watermark, int watermarkLen) {
        Session s = session(sessionId);
        if (s == null) {
            return null;
        }
        if (callback == null || refererSize != (TextUtils.isEmpty(referer) ? 0 : referer.length())
                || watermarkLen != (watermark == null ? 0 : watermark.length())) {
            fail(sessionId, ERR_PARAM);
            return null;
        }
        if (s.thread != null || s.broadcastTarget != null) {
            fail(sessionId, ERR_STATE);
            return null;
        }
        return s;
    }

    private static Session streamingSession(int sessionId) {
        Session s = session(sessionId);
        if (s != null && s.thread == null) {
            fail(sessionId, ERR_STATE);
            return null;
        }
        return s;
    }

    private static Session session(int sessionId) {
        Session s = SESSIONS.get(sessionId);
        if (s == null) {
            globalError = ERR_NO_SESSION;
        }
        return s;
    }

    private static boolean fail(int sessionId, int error) {
        if (SESSIONS.containsKey(sessionId)) {
            ERRORS.put(sessionId, error);
        } else {
            globalError = error;
        }
        return false;
    }

    private static File localFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            File file = url.startsWith("file:") ? new File(URI.create(url)) : new File(url);
            return file.isFile() && file.canRead() ? file : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * What a RIFF WAVE file holds: {format tag, offset of the data, its length, channels, sample
     * rate, bits per sample}, or null when it is none. The audio codec's stand-in reads its files with it too.
     */
    public static int[] readWav(byte[] wav) {
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4)) || !"WAVE".equals(new String(wav, 8, 4))) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int[] format = null;
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4);
            int size = buf.getInt(pos + 4);
            if ("fmt ".equals(id) && size >= 16) {
                format = new int[]{buf.getShort(pos + 8) & 0xFFFF, 0, 0, buf.getShort(pos + 10), buf.getInt(pos + 12),
                        buf.getShort(pos + 22)};
            } else if ("data".equals(id) && format != null) {
                format[1] = pos + 8;
                format[2] = Math.min(size, wav.length - pos - 8);
                return format;
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    private static boolean isTimeRange(AbsTime start, AbsTime end) {
        return start != null && end != null && seconds(end) > seconds(start);
    }

    private static long seconds(AbsTime t) {
        return ((((t.year * 12L + t.month) * 31 + t.day) * 24 + t.hour) * 60 + t.minute) * 60 + t.second;
    }
}
