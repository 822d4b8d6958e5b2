/*
 * Tests two-way voice talk and broadcast. The microphone is fed from AudioEngineTest.microphone()
 * through Robolectric's AudioRecord shadow, and the device side is read from files. What a client
 * sends is read back per session from ShadowHPSClient. Statuses reach a queue as "STATUS code"
 * strings through the voice or broadcast callback. A test learns the session id in advance with
 * nextSessionId, so it must ask just before the client under test opens its stream.
 */
package com.hikvision.hatomplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.hikvision.audio.AudioEngineTest;
import com.hikvision.hatomplayer.audio.AudioEngineClient;
import com.hikvision.hatomplayer.stream.HpsStreamClient;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.ShadowHPSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceAndBroadcastTest {
    /**
     * A WAV file read as the device's side of the talk, whose A-law audio reaches the audio track.
     */
    static final String TALK = new File("stubs/media/talk.wav").getAbsolutePath();
    /** G.711 A-law code of the sample value +1000 that the microphone gives below. */
    static final byte ALAW_1000 = (byte) 0xFA;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> statuses = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        HatomPlayerSDK.init(RuntimeEnvironment.getApplication(), "", false);
        // Until tearDown clears it, recording reads the samples from this source, the value that
        // ALAW_1000 encodes.
        ShadowAudioRecord.setSource(AudioEngineTest.microphone());
    }

    @After
    public void tearDown() {
        HatomPlayerSDK.finishLib();
        ShadowAudioRecord.clearSource();
    }

    private String nextStatus() throws InterruptedException {
        return DefaultHatomPlayerTest.nextStatus(statuses);
    }

    /** The id the stream stand-in gives to the next session. */
    private static int nextSessionId() {
        // Relies on sessions being numbered one after another. A probe session is opened and
        // closed to learn the current id, and the next session opened gets probe + 1.
        int probe = HPSClient.createSession();
        HPSClient.destroySession(probe);
        return probe + 1;
    }

    private static byte[] waitForSent(int session, int atLeast) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, about five seconds in all.
        for (int i = 0; i < 250 && ShadowHPSClient.getSentVoiceData(session).length < atLeast; i++) {
            Thread.sleep(20);
        }
        byte[] sent = ShadowHPSClient.getSentVoiceData(session);
        assertTrue("too little was sent: " + sent.length, sent.length >= atLeast);
        return sent;
    }

    private DefaultHatomPlayer talkPlayer(String url) {
        DefaultHatomPlayer player = new DefaultHatomPlayer();
        player.setPlayConfig(new PlayConfig());
        // Voice talk reports through its own callback, not the play-status one, into the shared
        // queue.
        player.setVoiceStatusCallback((status, message) -> statuses.add(status + " " + message));
        player.setVoiceDataSource(url, null);
        return player;
    }

    @Test
    public void voiceTalkPlaysTheDeviceAndSendsTheMicrophone() throws Exception {
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audioData, format) -> played.add(audioData);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            int session = nextSessionId();
            DefaultHatomPlayer player = talkPlayer(TALK);
            player.startVoiceTalk();
            assertEquals("SUCCESS -1", nextStatus());

            // The device's A-law reaches the track as 16-bit PCM, two bytes a code.
            byte[] pcm = played.poll(5, TimeUnit.SECONDS);
            assertNotNull(pcm);
            assertEquals(320, pcm.length);
            // At least 320 bytes must have been sent, and every byte must be the A-law code of
            // +1000, since the microphone gives nothing else.
            byte[] sent = waitForSent(session, 320);
            byte[] expected = new byte[sent.length];
            Arrays.fill(expected, ALAW_1000);
            assertTrue(Arrays.equals(expected, sent));

            player.stopVoiceTalk();
            // The count is taken right after stopVoiceTalk and must stay the same over the next
            // 100 ms.
            int stopped = ShadowHPSClient.getSentVoiceData(session).length;
            Thread.sleep(100);
            assertEquals(stopped, ShadowHPSClient.getSentVoiceData(session).length);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void voiceTalkFailures() throws Exception {
        // An unreadable talk source fails with the stream client's URL error.
        talkPlayer(new File(tmp.getRoot(), "missing.wav").getPath()).startVoiceTalk();
        assertEquals("FAILED " + ShadowHPSClient.ERR_URL, nextStatus());

        // 16-bit PCM (format tag 1) is no encode type the audio engine client maps.
        File pcm = tmp.newFile("pcm.wav");
        ByteBuffer wav = ByteBuffer.allocate(44 + 320).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields: RIFF size 36 + 320 = 356, a 16-byte fmt chunk, format 1, one channel,
        // 8000 Hz, 16000 bytes a second (8000 × 2), block 2, 16 bits, then 320 data bytes.
        wav.put("RIFF".getBytes()).putInt(36 + 320).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(320);
        Files.write(pcm.toPath(), wav.array());
        talkPlayer(pcm.getPath()).startVoiceTalk();
        // This is the code AudioEngineClient.open returns for an unmapped type, as the next test
        // also finds for 0xC005.
        assertEquals("FAILED 64028683", nextStatus());
    }

    @Test
    public void audioEngineClientOpensEachMappedEncodeType() {
        AudioEngineClient client = new AudioEngineClient();
        PlayConfig config = new PlayConfig();
        config.useSysAEC = true;
        client.setPlayConfig(config);
        for (int type : new int[]{0xC001, 0xC002, 0xC003, 0xC004, 0xC013}) {
            // open returns 1 for each mapped type. Each open is paired with stop before the next
            // type is tried.
            assertEquals(Integer.toHexString(type), 1, client.open(type));
            client.stop();
        }
        assertEquals(64028683, client.open(0xC005));
    }

    @Test
    public void broadcastSendsTheMicrophoneToEveryOpenStream() throws Exception {
        File device = tmp.newFile("device");
        int session = nextSessionId();
        BroadcastClient client = new BroadcastClient();
        // Two sources: the empty file with ids 1 and 2, and a missing path with id 3.
        client.addBroadcastDataSource(device.getPath(), Arrays.asList("1", "2"), null);
        client.addBroadcastDataSource(new File(tmp.getRoot(), "missing").getPath(), Collections.singletonList("3"), null);
        client.setAudioType(0xC001);
        client.setBroadcastStatusCallback((status, code, msg) -> statuses.add(status + " " + code));
        client.startBroadcast();
        // The missing source reports EXCEPTION, yet the start still succeeds with the other one.
        assertEquals("EXCEPTION " + ShadowHPSClient.ERR_URL, nextStatus());
        assertEquals("SUCCESS 0", nextStatus());
        // The device's session gets at least 160 bytes, beginning with the microphone's A-law
        // code.
        assertEquals(ALAW_1000, waitForSent(session, 160)[0]);

        // The device going away is a broadcast stream error.
        assertTrue(device.delete());
        assertEquals("EXCEPTION " + ShadowHPSClient.ERR_STREAM, nextStatus());
        client.stopBroadcast();
    }

    @Test
    public void broadcastFailures() throws Exception {
        BroadcastClient client = new BroadcastClient();
        client.setBroadcastStatusCallback((status, code, msg) -> statuses.add(status + " " + code + " " + msg));
        client.startBroadcast();
        // With no source added the start fails at once with -1.
        assertEquals("FAILED -1 StreamClient list is null", nextStatus());

        client.addBroadcastDataSource(new File(tmp.getRoot(), "missing").getPath(), Collections.singletonList("1"), null);
        client.startBroadcast();
        assertEquals("EXCEPTION " + ShadowHPSClient.ERR_URL + " StreamClient broadcast open fail", nextStatus());
        // When every source fails, each reports an EXCEPTION first and then one FAILED follows.
        assertEquals("FAILED -1 All StreamClient broadcast fail", nextStatus());

        // An audio type the audio client can't open fails the start and closes the opened stream.
        File device = tmp.newFile("device");
        int session = nextSessionId();
        client.addBroadcastDataSource(device.getPath(), Collections.singletonList("2"), null);
        client.setAudioType(0xC005);
        client.startBroadcast();
        assertEquals("FAILED 64028683 AudioClient open fail", nextStatus());
        // The opened stream was closed after the audio failure, so recorded data fed in afterwards
        // sends nothing.
        client.onRecordData(new byte[160], 160);
        assertEquals(0, ShadowHPSClient.getSentVoiceData(session).length);

        // destroy() closes a stream client's broadcast too.
        HpsStreamClient stream = new HpsStreamClient();
        stream.setBroadcastDataSource(device.getPath(), "3", null);
        // broadcast() returns 0 on an opened source. After destroy, sending returns -1.
        assertEquals(0, stream.broadcast());
        stream.destroy();
        assertEquals(-1, stream.sendBroadcastData(new byte[160], 160));
    }
}
