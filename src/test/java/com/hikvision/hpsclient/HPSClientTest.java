package com.hikvision.hpsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HPSClientTest {
    static final String SAMPLE = new File("stubs/media/sample.jpegs").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<Integer> packets = new LinkedBlockingQueue<>();
    private final HPSDataCallback callback = new HPSDataCallback() {
        @Override
        public void onHPSStreamData(int sid, int type, byte[] data, int len) {
            packets.add(type);
        }

        @Override
        public void onHPSException(int sid, int msgcode, int msgdata) {
        }
    };
    private int session;

    @Before
    public void setUp() {
        HPSClient.initLib(false);
        session = HPSClient.createSession();
    }

    @After
    public void tearDown() {
        HPSClient.finishLib();
    }

    static AbsTime time(int hour) {
        AbsTime time = new AbsTime();
        time.year = 2023;
        time.month = 12;
        time.day = 13;
        time.hour = hour;
        return time;
    }

    /** Takes packets up to the playback's end; true when it came. */
    private boolean playsToTheEnd() throws InterruptedException {
        assertEquals(Integer.valueOf(HPSClient.STREAM_HEAD), packets.poll(5, TimeUnit.SECONDS));
        Integer type;
        while ((type = packets.poll(5, TimeUnit.SECONDS)) != null) {
            if (type == HPSClient.STREAM_PLAYBACK_FINISH) {
                return true;
            }
            assertEquals(Integer.valueOf(HPSClient.STREAM_DATA), type);
        }
        return false;
    }

    @Test
    public void playbackByAbsoluteTimeAndItsSessionCalls() throws Exception {
        assertFalse(HPSClient.playbackByTime(session, callback, SAMPLE, null, time(11), time(10)));
        assertEquals(ShadowHPSClient.ERR_PARAM, HPSClient.getLastError(session));

        assertTrue(HPSClient.playbackByTime(session, callback, SAMPLE, null, time(10), time(11)));
        assertTrue(HPSClient.recordStream(session, tmp.getRoot().getPath()));
        assertTrue(HPSClient.setRtspTimeout(session, 5));
        assertTrue(HPSClient.setExtractFrame(session, 2));
        assertTrue(HPSClient.forceIFrame(session));
        assertTrue(playsToTheEnd());
        File record = new File(tmp.getRoot(), "stream_" + session + ".dat");
        byte[] sample = Files.readAllBytes(new File(SAMPLE).toPath());
        assertArrayEquals(Arrays.copyOf(sample, 40), Arrays.copyOf(Files.readAllBytes(record.toPath()), 40));

        assertTrue(HPSClient.randomPlayByAbs(session, time(10), time(11)));
        assertTrue(playsToTheEnd());
        assertTrue(HPSClient.stop(session));
    }

    @Test
    public void callsOnAnUnknownSessionFail() {
        int unknown = session + 100;
        assertFalse(HPSClient.setRtspTimeout(unknown, 5));
        assertFalse(HPSClient.forceIFrame(unknown));
        assertFalse(HPSClient.setExtractFrame(unknown, 1));
        assertFalse(HPSClient.randomPlayByAbs(unknown, time(10), time(11)));
        assertFalse(HPSClient.recordStream(unknown, tmp.getRoot().getPath()));
        assertEquals(ShadowHPSClient.ERR_NO_SESSION, HPSClient.getLastError(unknown));
        // A session that streams nothing can't be forced or recorded.
        assertFalse(HPSClient.forceIFrame(session));
        assertEquals(ShadowHPSClient.ERR_STATE, HPSClient.getLastError(session));
    }
}
