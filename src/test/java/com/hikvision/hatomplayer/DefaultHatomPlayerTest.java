/*
 * Drives DefaultHatomPlayer under Robolectric with local files as data sources. Each test sets a
 * source, starts the player and reads the play-status callback's reports from a queue as "STATUS
 * message" strings, waiting up to five seconds for each. Progress is judged by the traffic the
 * player counts, by frame rate and played time, and by the record and private-data callbacks. All
 * tests share one PlayConfig that setUp hands to the player. The hard-decode and OSD tests set
 * fields on it before startLive and see them take effect.
 */
package com.hikvision.hatomplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hikvision.hatomplayer.core.CorrectType;
import com.hikvision.hatomplayer.core.JPEGData;
import com.hikvision.hatomplayer.core.PTZCmd;
import com.hikvision.hatomplayer.core.PlaceType;
import com.hikvision.hatomplayer.core.PlaybackSpeed;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.decoder.PlayerErrorMapper;
import com.hikvision.hpsclient.ShadowHPSClient;

import org.MediaPlayer.PlayM4.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DefaultHatomPlayerTest {
    /**
     * A file of JPEG frames. Played as a local file it lasts 5 × Player.FRAME_INTERVAL_MS = 200
     * ms, as localFilePlaysToItsEnd asserts.
     */
    static final String SAMPLE = new File("stubs/media/sample.jpegs").getAbsolutePath();
    /**
     * The report of a stream's first shown frame: SUCCESS with the displayed size. The screenshot
     * and private-data tests also find this size as 64 × 48.
     */
    static final String FIRST_FRAME = "SUCCESS {\"displayWidth\":64,\"displayHeight\":48}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled from the player's callback threads and drained by nextStatus. A blocking queue lets
     * the test wait for reports that arrive on other threads.
     */
    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
    /**
     * The same object stays with the player after setUp, so later changes to hardDecode or showOsd
     * reach the next startLive.
     */
    private final PlayConfig config = new PlayConfig();
    private DefaultHatomPlayer player;

    @Before
    public void setUp() {
        HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "", false);
        player = new DefaultHatomPlayer();
        player.setPlayConfig(config);
        // Each report becomes one string such as "FAILED <code>" or "FINISH -1", the form every
        // assertion compares against.
        player.setPlayStatusCallback((status, message) -> statuses.add(status + " " + message));
        player.setSurfaceTexture(new SurfaceTexture(0));
    }

    @After
    public void tearDown() {
        // The player is stopped before the SDK is finished, the reverse of the order in which
        // setUp opens them.
        player.stop();
        HatomPlayerSDK.finishLib();
    }

    private String nextStatus() throws InterruptedException {
        return nextStatus(statuses);
    }

    static String nextStatus(BlockingQueue<String> statuses) throws InterruptedException {
        // A missing report fails the test after five seconds instead of blocking it forever.
        String status = statuses.poll(5, TimeUnit.SECONDS);
        assertNotNull("no status reported", status);
        return status;
    }

    private void startLive(String url) throws InterruptedException {
        // Once stopped, no frame of an earlier stream reports anymore.
        player.stop();
        // Clearing after stop drops reports left from a previous start, so the next status read
        // belongs to this start.
        statuses.clear();
        player.setDataSource(url, null);
        player.start();
        assertEquals(FIRST_FRAME, nextStatus());
    }

    /** Robolectric's holder has no surface; an app's holder hands on the one it created. */
    private static SurfaceHolder holder() {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };
    }

    /**
     * Player return codes come from the decoder's error numbers through PlayerErrorMapper.
     * Expected values are therefore converted the same way rather than compared raw.
     */
    private static int playerError(int error) {
        return PlayerErrorMapper.convertErrorCode(error);
    }

    /** Waits until the traffic counted by the decoder has grown. */
    private long trafficGrows() throws InterruptedException {
        long before = player.getTotalTraffic();
        // Polls at most 100 times, 20 ms apart, so it gives up after about two seconds.
        for (int i = 0; i < 100 && player.getTotalTraffic() == before; i++) {
            Thread.sleep(20);
        }
        assertTrue("no stream data arrives", player.getTotalTraffic() > before);
        return player.getTotalTraffic();
    }

    @Test
    public void liveView() throws Exception {
        startLive(SAMPLE);
        trafficGrows();

        // Both window kinds are accepted while the stream runs. The checks that follow run on the
        // holder set last.
        player.setVideoWindow(new SurfaceTexture(1));
        player.setVideoWindow(holder());
        player.pause();
        // The 50 ms wait lets data already in flight land before the count is taken. Over the next
        // 100 ms the count must not change while paused.
        Thread.sleep(50);
        long paused = player.getTotalTraffic();
        Thread.sleep(100);
        assertEquals(paused, player.getTotalTraffic());
        player.resume();
        trafficGrows();

        player.stopStream();
        Thread.sleep(50);
        long stopped = player.getTotalTraffic();
        Thread.sleep(100);
        assertEquals(stopped, player.getTotalTraffic());
        // startStream reports a first frame again, as a fresh start does.
        player.startStream();
        assertEquals(FIRST_FRAME, nextStatus());

        player.release();
        player.stop();
        // After release and stop the frame rate reads -1. The empty queue shows neither call
        // reported a status.
        assertEquals(-1, player.getFrameRate());
        assertTrue(statuses.isEmpty());
    }

    @Test
    public void liveViewOnSurfaceHolder() throws Exception {
        player.setSurfaceHolder(holder());
        startLive("file://" + SAMPLE);
    }

    @Test
    public void unreadableUrlReportsFailedWithCode() throws Exception {
        // A path under the temporary folder that was never created, so the stream can't be opened.
        player.setDataSource(new File(tmp.getRoot(), "missing").getPath(), null);
        player.start();
        // The code in this report is the stream client's own error, not one converted by
        // PlayerErrorMapper.
        assertEquals("FAILED " + ShadowHPSClient.ERR_URL, nextStatus());
    }

    @Test
    public void streamErrorReportsException() throws Exception {
        File copy = tmp.newFile();
        // A private copy lets the test delete the stream's file while it plays, without touching
        // the shared sample.
        Files.copy(new File(SAMPLE).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        startLive(copy.getPath());
        assertTrue(copy.delete());
        String status;
        do {
            status = nextStatus();
        } while (status.startsWith("SUCCESS"));
        assertEquals("EXCEPTION " + ShadowHPSClient.ERR_STREAM, status);
    }

    @Test
    public void badHeadStopsThePlayerAndReportsFailed() throws Exception {
        File notJpeg = tmp.newFile();
        // Two hundred zero bytes do not begin with a JPEG start (FF D8 FF), so the decoder rejects
        // the head as HEAD_ERROR.
        Files.write(notJpeg.toPath(), new byte[200]);
        player.setDataSource(notJpeg.getPath(), null);
        player.start();
        assertEquals("FAILED " + playerError(Player.HEAD_ERROR), nextStatus());
        // Played time -1, and no further report within 200 ms, show the player was stopped after
        // the failure.
        assertEquals(-1, player.getPlayedTime());
        assertNull(statuses.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void playbackByTimeFinishesOnceAndSeeks() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("startTime", "2023-12-13T10:00:00.000+08:00");
        headers.put("endTime", "2023-12-13T11:00:00.000+08:00");
        // With startTime and endTime in the headers the source is played back by time. The seek
        // below shows the player keeps and changes this very map.
        player.setDataSource(SAMPLE, headers);
        player.start();
        assertEquals(FIRST_FRAME, nextStatus());
        // Playback reports FINISH with message -1 at its end, once, and nothing after it.
        assertEquals("FINISH -1", nextStatus());
        assertNull(statuses.poll(200, TimeUnit.MILLISECONDS));

        player.seekPlayback("2023-12-13T10:30:00.000+08:00");
        // seekPlayback writes the new start time into the caller's header map, then plays again
        // from it.
        assertEquals("2023-12-13T10:30:00.000+08:00", headers.get("startTime"));
        assertEquals(FIRST_FRAME, nextStatus());
        assertEquals("FINISH -1", nextStatus());
        assertNull(statuses.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void changeStreamSwitchesToTheNewStream() throws Exception {
        startLive(SAMPLE);
        // changeStream returns 0, and the new stream reports its own first frame.
        assertEquals(0, player.changeStream(Quality.SUB_STREAM));
        assertEquals(FIRST_FRAME, nextStatus());
        trafficGrows();
    }

    @Test
    public void changeStreamKeepsTheOldStreamWhenTheNewOneFails() throws Exception {
        startLive(SAMPLE);
        player.setDataSource(new File(tmp.getRoot(), "missing").getPath(), null);
        // changeStream opens the source set last. Here that fails: the call returns the stream
        // client's code and reports FAILED, yet traffic still grows from the old stream.
        assertEquals(ShadowHPSClient.ERR_URL, player.changeStream(Quality.MAIN_STREAM));
        assertEquals("FAILED " + ShadowHPSClient.ERR_URL, nextStatus());
        trafficGrows();
    }

    @Test
    public void playbackSpeedStepsTheDecoderPerDoubling() throws Exception {
        startLive(SAMPLE);
        // At speed 1 the rate is 1000 / FRAME_INTERVAL_MS = 1000 / 40 = 25 frames a second.
        assertEquals(25, player.getFrameRate());
        // NORMAL to FOUR is two fast() steps, FOUR to HALF three slow() steps.
        assertTrue(player.setPlaybackSpeed(PlaybackSpeed.FOUR));
        assertEquals(100, player.getFrameRate());
        assertTrue(player.setPlaybackSpeed(PlaybackSpeed.HALF));
        assertEquals(PlaybackSpeed.HALF, player.getPlaybackSpeed());
        // Four times gives 25 × 4 = 100. Half gives 25 × 0.5 = 12.5, which Math.round turns into
        // 13.
        assertEquals(13, player.getFrameRate());
        trafficGrows();
        // A new start begins again at NORMAL.
        startLive(SAMPLE);
        assertEquals(PlaybackSpeed.NORMAL, player.getPlaybackSpeed());
        assertEquals(25, player.getFrameRate());
    }

    @Test
    public void screenshotGivesTheShownFrame() throws Exception {
        startLive(SAMPLE);
        JPEGData jpeg = player.screenshot();
        assertEquals(64, jpeg.mOriginalWidth);
        assertEquals(48, jpeg.mOriginalHeight);
        // The soft-decoded buffer is sized for four bytes a pixel plus 54: 64 × 48 × 4 + 54 =
        // 12342, larger than the JPEG in it. mJpegSize marks where the JPEG ends, its last byte
        // being the end marker D9.
        assertEquals(64 * 48 * 4 + 54, jpeg.mJpegBuffer.length);
        assertEquals((byte) 0xD9, jpeg.mJpegBuffer[jpeg.mJpegSize - 1]);

        File file = new File(tmp.getRoot(), "shot.jpg");
        // Saving to a path returns 0 and writes a file that starts with the JPEG start marker FF
        // D8. A player that was never started returns -1.
        assertEquals(0, player.screenshot(file.getPath(), ""));
        byte[] written = Files.readAllBytes(file.toPath());
        assertEquals((byte) 0xFF, written[0]);
        assertEquals((byte) 0xD8, written[1]);
        assertEquals(-1, new DefaultHatomPlayer().screenshot(file.getPath(), ""));
    }

    @Test
    public void hardDecodedScreenshotIsSizedToTheJpeg() throws Exception {
        config.hardDecode = true;
        startLive(SAMPLE);
        JPEGData jpeg = player.screenshot();
        // With hard decoding the buffer is cut to exactly the JPEG, unlike the soft-decoded case.
        assertEquals(jpeg.mJpegSize, jpeg.mJpegBuffer.length);
        assertEquals((byte) 0xD8, jpeg.mJpegBuffer[1]);
    }

    @Test
    public void recordingWritesTheStreamFromItsHead() throws Exception {
        BlockingQueue<Integer> times = new LinkedBlockingQueue<>();
        player.setRecordCallback(times::add);
        File file = new File(tmp.getRoot(), "record.dat");
        // Recording needs a running stream, so before start it returns -1.
        assertEquals(-1, player.startRecord(file.getPath()));

        startLive(SAMPLE);
        assertEquals(0, player.startRecord(file.getPath()));
        // The record callback reports 0 once recording has begun.
        assertEquals(Integer.valueOf(0), times.poll(5, TimeUnit.SECONDS));
        trafficGrows();
        assertEquals(0, player.stopRecord());
        byte[] written = Files.readAllBytes(file.toPath());
        byte[] sample = Files.readAllBytes(new File(SAMPLE).toPath());
        assertTrue(written.length > 40);
        // The first 40 bytes equal the sample file's, so the recording begins with the stream
        // head, not at a later frame.
        assertArrayEquals(Arrays.copyOf(sample, 40), Arrays.copyOf(written, 40));
        // A second stopRecord, with nothing recording, returns -1.
        assertEquals(-1, player.stopRecord());

        File converted = new File(tmp.getRoot(), "record.mp4");
        // The converting recording goes to a new file. Only its size, more than 40 bytes, is
        // checked.
        assertEquals(0, player.startRecordAndConvert(converted.getPath()));
        trafficGrows();
        assertEquals(0, player.stopRecord());
        assertTrue(converted.length() > 40);
    }

    @Test
    public void digitalZoomShowsTheVisiblePart() throws Exception {
        startLive(SAMPLE);
        Rect view = new Rect(0, 0, 640, 480);
        // The zoomed picture is twice the view's size, placed so that the view covers its
        // lower-right quarter, which lies wholly inside the picture.
        assertEquals(0, player.openDigitalZoom(view, new Rect(-640, -480, 640, 480)));
        assertEquals(0, player.closeDigitalZoom());
        // Dragged so that the view would show beyond the picture's left edge.
        assertEquals(playerError(Player.PARA_OVER), player.openDigitalZoom(view, new Rect(100, 0, 740, 480)));
    }

    @Test
    public void streamAudioSwitchesOnAndOff() throws Exception {
        startLive(SAMPLE);
        assertEquals(0, player.enableAudio(true));
        // Turning audio on when it is already on fails with ORDER_ERROR, so each call must change
        // the state.
        assertEquals(playerError(Player.ORDER_ERROR), player.enableAudio(true));
        assertEquals(0, player.enableAudio(false));
    }

    @Test
    public void fishEyeNeedsSoftDecoding() throws Exception {
        config.hardDecode = true;
        startLive(SAMPLE);
        // Fisheye is refused while hard decoding. changeSoftDecode switches, returns 0 and passes
        // true to its callback at once.
        assertEquals(playerError(Player.ORDER_ERROR), player.setFishEyeEnable(true));
        BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();
        assertEquals(0, player.changeSoftDecode(results::add));
        assertEquals(Boolean.TRUE, results.poll());

        assertEquals(0, player.setFishEyeEnable(true));
        assertEquals(0, player.setFishEyeMode(CorrectType.PANORAMA_360, PlaceType.CEILING));
        player.setOriginalFECParam(0.1f, 0.1f, 80, 80);
        assertEquals(0, player.handleFishEyeCorrect(true, 0.5f, 0.5f, 0.25f, 0.25f));
        // Correction values are fractions of the picture, from 0 to 1, so a centre X of 1.5 is out
        // of range.
        assertEquals(playerError(Player.PARA_OVER), player.handleFishEyeCorrect(true, 1.5f, 0.5f, 0.25f, 0.25f));
        assertEquals(0, player.setPrivateFatio(1.5f));
        assertEquals(0, player.setFishEyeEnable(false));
        // Disabling fisheye drops the mode, so setting a mode now comes in the wrong order.
        assertEquals(playerError(Player.ORDER_ERROR), player.setFishEyeMode(CorrectType.PTZ, PlaceType.WALL));
    }

    @Test
    public void privateDataReachesTheCallbackOnlyWithOsd() throws Exception {
        BlockingQueue<String> data = new LinkedBlockingQueue<>();
        player.setPrivateDataCallback((index, width, height, frameRate, timeStampH, timeStampL, nSize, nType, privateData) ->
                data.add(width + "x" + height + " " + nType + " " + new String(privateData, 0, nSize)));
        startLive(SAMPLE);
        trafficGrows();
        // With showOsd off, no private data reaches the callback even while frames arrive.
        assertTrue(data.isEmpty());

        config.showOsd = true;
        startLive(SAMPLE);
        // Each frame carries a COM segment. Its first byte, 1, is the type and the rest is the
        // text, here frame 0 and then frame 1.
        assertEquals("64x48 1 frame 0", data.poll(5, TimeUnit.SECONDS));
        assertEquals("64x48 1 frame 1", data.poll(5, TimeUnit.SECONDS));

        // A listener given while the port is open takes over; release() detaches it.
        BlockingQueue<String> later = new LinkedBlockingQueue<>();
        player.setPrivateDataCallback((index, width, height, frameRate, timeStampH, timeStampL, nSize, nType, privateData) ->
                later.add(new String(privateData, 0, nSize)));
        assertNotNull(later.poll(5, TimeUnit.SECONDS));
        // The same sample now plays as a file. It is paused and released before it can move on,
        // and after resume it plays to its end while the detached listener gets nothing.
        player.playFile(SAMPLE);
        player.pause();
        Thread.sleep(100);
        player.release();
        later.clear();
        player.resume();
        for (int i = 0; i < 100 && player.getPlayedTime() < player.getTotalTime(); i++) {
            Thread.sleep(20);
        }
        assertEquals(player.getTotalTime(), player.getPlayedTime());
        assertTrue(later.isEmpty());
    }

    @Test
    public void streamFigures() throws Exception {
        long start = System.currentTimeMillis();
        startLive(SAMPLE);
        trafficGrows();
        // A live stream's OSD time counts from when its stream opened, so it is no earlier than
        // the time taken before startLive.
        assertTrue(player.getOSDTime() >= start);
        assertEquals(0, player.setExpectedFrameRate(10f));
        // An expected rate below the natural 25 caps it: min(25, 10) = 10.
        assertEquals(10, player.getFrameRate());
        assertEquals(0, player.setDecodeThreadNum(2));
        // Decode threads must be from 1 to 8, so 0 gives PARA_OVER.
        assertEquals(playerError(Player.PARA_OVER), player.setDecodeThreadNum(0));
    }

    @Test
    public void localFilePlaysToItsEnd() throws Exception {
        player.playFile(SAMPLE);
        // The player's own thread shows the first frame, which may come before playFile's result.
        String[] opened = {nextStatus(), nextStatus()};
        // Sorting fixes the order: "SUCCESS -1" sorts before FIRST_FRAME because '-' comes before
        // '{'.
        Arrays.sort(opened);
        assertArrayEquals(new String[] {"SUCCESS -1", FIRST_FRAME}, opened);
        // Five frames at 40 ms each give 200 ms.
        assertEquals(5 * Player.FRAME_INTERVAL_MS, player.getTotalTime());
        for (int i = 0; i < 100 && player.getPlayedTime() < player.getTotalTime(); i++) {
            Thread.sleep(20);
        }
        assertEquals(player.getTotalTime(), player.getPlayedTime());
        // Setting the frame moves the position back, so played time falls below the total again.
        assertEquals(0, player.setCurrentFrame(40));
        assertTrue(player.getPlayedTime() < player.getTotalTime());

        player.playFile(new File(tmp.getRoot(), "missing").getPath());
        // A missing file fails to open, reported as FAILED with the mapped FILE_ERROR.
        assertEquals("FAILED " + playerError(Player.FILE_ERROR), nextStatus());
    }

    @Test
    public void ptzCommandsGoToTheStreamClient() {
        // PTZ commands need no started stream: each returns 0 straight after setUp.
        assertEquals(0, player.ptzControl(PTZCmd.ACTION_START, PTZCmd.LEFT, 5));
        assertEquals(0, player.ptzSelZoom(0, 0, 10, 10));
        assertEquals(0, player.ptzPreset(PTZCmd.PRESET_GOTO, 1));
        assertEquals(0, player.ptzCruise(PTZCmd.CRUISE_START, 1));
    }
}
