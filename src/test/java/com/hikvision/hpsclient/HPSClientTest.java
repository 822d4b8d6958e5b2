/*
 * Calls HPSClient's static API directly on one session per test. The session is opened in setUp
 * after initLib and released by finishLib. The data callback queues only each packet's type, so
 * tests check order: a head first, then data, then a playback-finish packet. One test plays back
 * by time with recording and session options set, then replays the same range. The other checks
 * which missing arguments throw NullPointerException.
 */
package com.hikvision.hpsclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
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

        // Exceptions are ignored, so a stream that fails shows only as playsToTheEnd running out
        // of packets.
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

    /**
     * Only year, month, day and hour are set; the other AbsTime fields keep their defaults.
     */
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
        // Waits up to five seconds per packet. It returns false if packets stop before the finish
        // packet, and fails on any type other than data in between.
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
        assertTrue(HPSClient.playbackByTime(session, callback, SAMPLE, null, time(10), time(11)));
        // Recording into the temp folder writes stream_<session>.dat. Its first 40 bytes must
        // equal the sample's, so it holds the stream from its head.
        assertTrue(HPSClient.recordStream(session, tmp.getRoot().getPath()));
        assertTrue(HPSClient.setRtspTimeout(session, 5));
        assertTrue(HPSClient.setExtractFrame(session, 2));
        assertTrue(HPSClient.forceIFrame(session));
        assertTrue(playsToTheEnd());
        File record = new File(tmp.getRoot(), "stream_" + session + ".dat");
        byte[] sample = Files.readAllBytes(new File(SAMPLE).toPath());
        assertArrayEquals(Arrays.copyOf(sample, 40), Arrays.copyOf(Files.readAllBytes(record.toPath()), 40));

        // randomPlayByAbs plays the range again, so a head comes before the data once more.
        assertTrue(HPSClient.randomPlayByAbs(session, time(10), time(11)));
        assertTrue(playsToTheEnd());
        assertTrue(HPSClient.stop(session));
    }

    @Test
    public void missingArgumentsThrowBeforeTheSessionIsTouched() throws Exception {
        // Each call below lacks a required argument, such as a null callback, an empty URL or a
        // null time, and throws NullPointerException.
        assertThrows(NullPointerException.class, () -> HPSClient.startRealPlay(session, null, SAMPLE, "", null));
        assertThrows(NullPointerException.class, () -> HPSClient.startRealPlay(session, callback, "", "", null));
        assertThrows(NullPointerException.class,
                () -> HPSClient.playbackByTimeEx(session, callback, SAMPLE, "", "", "2023-12-13", null));
        assertThrows(NullPointerException.class, () -> HPSClient.playbackByTime(session, callback, SAMPLE, "", null, time(11)));
        assertThrows(NullPointerException.class, () -> HPSClient.startBroadcast(session, new HPSBroadcastDataCallBack() {
            @Override
            public void onHPSBroadcastData(int sid, int type, byte[] data, int len) {
            }

            @Override
            public void onHPSBroadcastException(int sid, int msgcode, int msgdata, String errInfo) {
            }
        }, SAMPLE, "", ""));
        // A token and a watermark go on with their lengths.
        assertTrue(HPSClient.startRealPlay(session, callback, SAMPLE, "dG9rZW4=", new WaterConfig()));
        // The head packet arriving shows the session still streams after the rejected calls.
        assertEquals(Integer.valueOf(HPSClient.STREAM_HEAD), packets.poll(5, TimeUnit.SECONDS));
    }
}
