/*
 * Robolectric tests drive AudioEngine only through its int return codes and its numbered callback
 * slots, watching output in lists and queues that the callbacks fill. The constructor's mode
 * decides what the engine holds: modes 1 and 3 have a player, modes 2 and 3 have a recorder, and
 * mode 4 plays files, and engine() sets the params that fit the mode. setUp installs a fake
 * microphone on ShadowAudioRecord, and tearDown clears it after stopping and closing every engine
 * in engines. Callback slots are 1 play, 2 record, 3 capture, 4 error, 5 amer, 6 extended capture,
 * 7 mix and 8 resample.
 */
package com.hikvision.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Visualizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    /**
     * Resolved against the working directory of the test run; filePlaying expects getFileTime to
     * report 400 for this file.
     */
    static final String TALK = new File("stubs/media/talk.wav").getAbsolutePath();
    /**
     * Return codes the assertions compare against; codes that only one case produces are written
     * inline instead.
     */
    static final int PARAM_ERROR = -2147483645;
    static final int NOT_OPENED = -2147483644;
    static final int WRONG_MODE = -2147483647;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each engine a test creates is added here, so tearDown can stop and close it even when an
     * assertion fails partway.
     */
    private final List<AudioEngine> engines = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Every AudioRecord read in a test is served by this fake microphone.
        ShadowAudioRecord.setSource(microphone());
    }

    /** A microphone that gives samples of +1000 at the pace of 8 kHz 16-bit audio. */
    public static ShadowAudioRecord.AudioRecordSource microphone() {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // At 8 kHz, 16-bit mono is 16000 bytes a second, which is 16 per millisecond,
                    // so a 320-byte read sleeps 20 ms.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread that was reading can still see
                    // that it was interrupted.
                    Thread.currentThread().interrupt();
                }
                return fill(audioData, offsetInBytes, sizeInBytes, (short) 1000);
            }
        };
    }

    @After
    public void tearDown() {
        // Return codes are not checked here because the test may already have stopped or closed
        // the engine.
        for (AudioEngine engine : engines) {
            engine.stopRecord();
            engine.stopPlay();
            engine.close();
        }
        ShadowAudioRecord.clearSource();
    }

    /**
     * Writes value as little-endian 16-bit samples over size bytes starting at offset and returns
     * size; with an odd size the last byte is left as it was, so size 5 writes two samples.
     */
    static int fill(byte[] data, int offset, int size, short value) {
        ByteBuffer out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
        while (out.remaining() >= 2) {
            out.putShort(value);
        }
        return size;
    }

    static byte[] pcm(int bytes, short value) {
        byte[] data = new byte[bytes];
        fill(data, 0, bytes, value);
        return data;
    }

    /**
     * Every param is mono, with 2-byte samples and volume 80; tests vary only codec type, sample
     * rate and bit rate, or edit fields afterwards.
     */
    static AudioCodecParam param(int codecType, int sampleRate, int bitRate) {
        AudioCodecParam param = new AudioCodecParam();
        param.nCodecType = codecType;
        param.nSampleRate = sampleRate;
        param.nBitRate = bitRate;
        param.nChannel = 1;
        param.nBitWidth = 2;
        param.nVolume = 80;
        return param;
    }

    /** An opened engine, with its play and record params set where its mode has them. */
    private AudioEngine engine(int mode, AudioCodecParam param) {
        AudioEngine engine = new AudioEngine(mode);
        assertEquals(0, engine.open());
        engines.add(engine);
        // The player's params go in slot 2 and the recorder's in slot 1; mode 4 sets neither,
        // which is why engine(4, null) is allowed.
        if (mode == 1 || mode == 3) {
            assertEquals(0, engine.setAudioParam(param, 2));
        }
        if (mode == 2 || mode == 3) {
            assertEquals(0, engine.setAudioParam(param, 1));
        }
        return engine;
    }

    /**
     * Registers a slot-1 play callback that appends the length of each decoded block to blocks,
     * then starts playback, so blocks lists output sizes in order.
     */
    private AudioEngine playingEngine(int mode, AudioCodecParam param, List<Integer> blocks) {
        AudioEngine engine = engine(mode, param);
        assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.PlayDataCallBack) (data, len) -> blocks.add(len), 1));
        assertEquals(0, engine.startPlay());
        return engine;
    }

    /** An ADTS frame of the given length, header included. */
    static byte[] adts(int length) {
        byte[] frame = new byte[length];
        // 0xFF 0xF1 is the ADTS sync word with protection absent, so the header is 7 bytes with no
        // CRC; every other header field stays zero.
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        // The 13-bit frame length spans bytes 3 to 5; for 300, byte 3 gets 300>>11 = 0, byte 4
        // gets 300>>3 = 37 and byte 5 gets (300&7)<<5 = 128.
        frame[3] = (byte) ((length >> 11) & 0x3);
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) ((length & 0x7) << 5);
        return frame;
    }

    @Test
    public void playing() {
        for (int mode : new int[]{1, 3}) {
            List<Integer> blocks = new CopyOnWriteArrayList<>();
            AudioEngine engine = playingEngine(mode, param(2, 8000, 64000), blocks);
            AudioCodecParam read = new AudioCodecParam();
            assertEquals(0, engine.getAudioParam(read, 2));
            assertEquals(80, read.nVolume);
            assertEquals(64000, read.nBitRate);
            // 400 bytes of A-law are two 160-byte blocks; the other 80 wait for the next call.
            assertEquals(0, engine.inputData(new byte[400], 400));
            // Each 160-byte A-law block becomes 320 bytes of 16-bit PCM, two output bytes for each
            // input byte.
            assertEquals(Arrays.asList(320, 320), blocks);
            // The 80 new bytes join the 80 held back and complete a third block.
            assertEquals(0, engine.inputDataRef(new byte[80], 80));
            assertEquals(Arrays.asList(320, 320, 320), blocks);
            assertEquals(0, engine.stopPlay());
            // A start after stopPlay decodes again.
            assertEquals(0, engine.startPlay());
            assertEquals(0, engine.inputData(new byte[160], 160));
            assertEquals(Arrays.asList(320, 320, 320, 320), blocks);
            assertEquals(0, engine.stopPlay());
            assertEquals(0, engine.close());
        }
    }

    @Test
    public void playerFramesEachCodecTypeAsItsDecoderTakesIt() {
        List<Integer> blocks = new CopyOnWriteArrayList<>();
        // Codec type 6 is split on ADTS headers, and each frame's size is read from its length
        // field.
        AudioEngine aac = playingEngine(1, param(6, 8000, 16000), blocks);
        // A whole frame and the first part of the next: only the whole one is decoded.
        byte[] two = new byte[300 + 100];
        System.arraycopy(adts(300), 0, two, 0, 300);
        // Only the first 100 bytes of the 200-byte frame, its header included, are sent here.
        System.arraycopy(adts(200), 0, two, 300, 100);
        assertEquals(0, aac.inputData(two, two.length));
        assertEquals(Arrays.asList(300), blocks);
        byte[] rest = new byte[100];
        // These zeros carry no header; they are taken as the last 100 bytes of the pending frame,
        // which completes its 200.
        assertEquals(0, aac.inputData(rest, 100));
        assertEquals(Arrays.asList(300, 200), blocks);
        // Bytes after the last frame that hold no sync word are dropped, not taken for a frame.
        byte[] withJunk = Arrays.copyOf(adts(250), 260);
        assertEquals(0, aac.inputData(withJunk, withJunk.length));
        assertEquals(Arrays.asList(300, 200, 250), blocks);
        // A frame longer than the decoder's input is refused.
        assertEquals(-2147483630, aac.inputData(adts(5000), 5000));

        // After a decoded frame, a sync word in the last bytes waits for the rest of its frame,
        // and a bad header fails the call and drops what is buffered.
        blocks.clear();
        AudioEngine adts = playingEngine(1, param(6, 8000, 16000), blocks);
        byte[] next = adts(200);
        // Bytes 250 to 253 stay zero and are dropped, while the first three header bytes of next,
        // at 254 to 256, stop short of its length field and are held; the 197 bytes sent
        // afterwards complete the 200-byte frame.
        byte[] frameThenSync = Arrays.copyOf(adts(250), 257);
        System.arraycopy(next, 0, frameThenSync, 254, 3);
        assertEquals(0, adts.inputData(frameThenSync, 257));
        assertEquals(0, adts.inputData(Arrays.copyOfRange(next, 3, 200), 197));
        assertEquals(Arrays.asList(250, 200), blocks);
        // A 300-byte frame is followed by the 7-byte header of a 5000-byte frame; the 300 is still
        // decoded before the call fails, and the following 200-byte frame decodes on its own, so
        // those 7 bytes were dropped.
        byte[] frameThenBad = Arrays.copyOf(adts(300), 307);
        System.arraycopy(adts(5000), 0, frameThenBad, 300, 7);
        assertEquals(-2147483630, adts.inputData(frameThenBad, 307));
        assertEquals(0, adts.inputData(next, 200));
        assertEquals(Arrays.asList(250, 200, 300, 200), blocks);

        blocks.clear();
        // Codec type 11 is passed on unframed: 777 bytes in give one 777-byte block.
        AudioEngine whole = playingEngine(1, param(11, 48000, 128000), blocks);
        assertEquals(0, whole.inputData(new byte[777], 777));
        assertEquals(Arrays.asList(777), blocks);

        AudioEngine g711 = playingEngine(1, param(1, 8000, 64000), blocks);
        // An 8001-byte input to codec type 1 is refused with a code different from the oversize
        // ADTS one, and an empty input gets PARAM_ERROR.
        assertEquals(-2147483631, g711.inputData(new byte[8001], 8001));
        assertEquals(PARAM_ERROR, g711.inputData(new byte[0], 0));
    }

    @Test
    public void recording() throws Exception {
        for (int mode : new int[]{2, 3}) {
            AudioEngine engine = engine(mode, param(2, 8000, 64000));
            BlockingQueue<byte[]> encoded = new LinkedBlockingQueue<>();
            BlockingQueue<String> pcm = new LinkedBlockingQueue<>();
            // Arrays.copyOf keeps just the first size bytes of each encoded frame.
            assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (pcmLen, data, size) ->
                    encoded.add(Arrays.copyOf(data, size)), 2));
            assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.CaptureDataCallBack) (data, len) ->
                    pcm.add("capture " + len), 3));
            assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.AMerDataCallBack) (data, len) ->
                    pcm.add("amer " + len), 5));
            assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.CaptureDataCallBackEx) (data, len) ->
                    pcm.add("ex " + len), 6));
            assertEquals(0, engine.setMicroPhone(1));
            assertEquals(0, engine.startRecord());
            // If no frame comes, the poll returns null after five seconds and assertNotNull fails
            // the test rather than letting it hang.
            byte[] frame = encoded.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            // The microphone's constant +1000 samples encode to one repeated A-law byte, so a
            // 320-byte capture of 160 samples gives 160 bytes of 0xFA.
            byte[] expected = new byte[160];
            Arrays.fill(expected, (byte) 0xFA);
            assertArrayEquals(expected, frame);
            // Reading from one queue fixes the order as capture, then extended capture, then amer,
            // each handed 320 bytes, which is one 20 ms block at 8 kHz 16-bit.
            assertEquals("capture 320", pcm.poll(5, TimeUnit.SECONDS));
            assertEquals("ex 320", pcm.poll(5, TimeUnit.SECONDS));
            assertEquals("amer 320", pcm.poll(5, TimeUnit.SECONDS));
            assertEquals(0, engine.stopRecord());
            assertEquals(0, engine.close());
        }
    }

    @Test
    public void modeAndStateChecks() {
        assertEquals(Integer.MIN_VALUE, new AudioEngine(7).open());
        AudioEngine closed = new AudioEngine(3);
        // Before open, this null callback gets a code of its own.
        assertEquals(-2147483646, closed.setAudioCallBack(null, 1));
        assertEquals(NOT_OPENED, closed.setAudioParam(param(2, 8000, 64000), 2));
        assertEquals(0, closed.open());
        engines.add(closed);
        assertEquals(NOT_OPENED, closed.open());
        // Mode 3 with no params set cannot start playing.
        assertEquals(PARAM_ERROR, closed.startPlay());

        AudioEngine player = new AudioEngine(1);
        assertEquals(0, player.open());
        engines.add(player);
        // Mode 1 has no recorder, so its record params and record callback are refused.
        assertEquals(NOT_OPENED, player.setAudioParam(param(2, 8000, 64000), 1));
        assertEquals(NOT_OPENED, player.setAudioCallBack((AudioEngineCallBack.RecordDataCallBack) (a, b, c) -> { }, 2));
        // With no params set, startRecord fails the parameter check.
        assertEquals(PARAM_ERROR, player.startRecord());
        assertEquals(0, player.setAudioParam(param(2, 8000, 64000), 2));
        // With play params set, the same call gets past that check to the mode check, so
        // parameters are checked before the mode.
        assertEquals(WRONG_MODE, player.startRecord());
        assertEquals(WRONG_MODE, player.openFile(TALK));
        // Played time is -1 while no file is open.
        assertEquals(-1, player.getPlayedTime());
        // A callback is refused where the mode has no player or recorder for it.
        assertEquals(NOT_OPENED, player.setAudioCallBack((AudioEngineCallBack.CaptureDataCallBackEx) (a, b) -> { }, 6));
        assertEquals(NOT_OPENED, engine(4, null).setAudioCallBack((AudioEngineCallBack.PlayDataCallBack) (a, b) -> { }, 1));
    }

    @Test
    public void checkParamRefusesWhatNoCodecTakes() {
        // The engine holds codec type 3 at 16 kHz, and each later call tests one limit of
        // setAudioParam.
        AudioEngine engine = engine(3, param(3, 16000, 24000));
        AudioCodecParam stereo = param(3, 16000, 24000);
        stereo.nChannel = 2;
        // Stereo is refused for codec type 3 but accepted for type 2.
        assertEquals(PARAM_ERROR, engine.setAudioParam(stereo, 2));
        AudioCodecParam stereoG711 = param(2, 8000, 64000);
        stereoG711.nChannel = 2;
        assertEquals(0, engine.setAudioParam(stereoG711, 2));
        // Codec type 7, type 1 at 16 kHz, and type 6 at 48 kHz with 8000 bit/s are each refused.
        assertEquals(PARAM_ERROR, engine.setAudioParam(param(7, 8000, 64000), 2));
        assertEquals(PARAM_ERROR, engine.setAudioParam(param(1, 16000, 64000), 2));
        assertEquals(PARAM_ERROR, engine.setAudioParam(param(6, 48000, 8000), 2));
        AudioCodecParam loud = param(2, 8000, 64000);
        loud.nVolume = 101;
        // A volume of 101 is refused where 80 passes, and slot 3 holds no params at all.
        assertEquals(PARAM_ERROR, engine.setAudioParam(loud, 1));
        assertEquals(PARAM_ERROR, engine.setAudioParam(param(2, 8000, 64000), 3));
        // The player starts only a codec type whose framing it knows.
        assertEquals(PARAM_ERROR, engine(1, param(13, 8000, 64000)).startPlay());
        assertEquals(0, engine(1, param(0, 8000, 64000)).startPlay());
    }

    @Test
    public void intercomSettings() throws Exception {
        AudioEngine engine = engine(3, param(2, 8000, 64000));
        // AEC type 1 is kept and read back, and type 2 is refused.
        assertEquals(0, engine.setAECType(1));
        assertEquals(1, engine.getAECType());
        assertEquals(PARAM_ERROR, engine.setAECType(2));
        // While AEC type 1 is set, the loudness enhancer is refused with the WRONG_MODE value;
        // after setAECType(0) the same call succeeds later on.
        assertEquals(-2147483647, engine.setLoudnessEnhancer(true));
        assertEquals(0, engine.setAECType(0));
        assertEquals(0, engine.setIntercomType(0));
        assertEquals(0, engine.getIntercomType());
        assertEquals(PARAM_ERROR, engine.setIntercomType(2));
        // There is no AEC session before recording starts; once recording has started, the ID is
        // zero or more.
        assertEquals(-1, engine.getAECSessionID());
        assertEquals(0, engine.setWriteFile(false));
        // Input dumps go to this directory, where the RTP check below finds
        // AudioEngine_InputData.data.
        assertEquals(0, engine.setWriteFileEx(true, tmp.getRoot().getPath() + "/"));
        assertEquals(0, engine.setLoudnessEnhancer(true));
        assertEquals(0, engine.setRTPIntercom(true));
        BlockingQueue<Long> frequencies = new LinkedBlockingQueue<>();
        assertEquals(0, engine.setVisualizer(true, AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA,
                (type, value) -> frequencies.add(value)));

        List<Integer> blocks = new CopyOnWriteArrayList<>();
        assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.PlayDataCallBack) (data, len) -> blocks.add(len), 1));
        assertEquals(0, engine.startPlay());
        assertEquals(0, engine.startRecord());
        assertTrue(engine.getAECSessionID() >= 0);
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Reflection reaches the engine's AudioPlayer and the AudioTrack it holds before the
        // speaker switch.
        AudioPlayer player = ReflectionHelpers.getField(engine, "mAudioPlayer");
        AudioTrack replaced = ReflectionHelpers.getField(player, "mAudioPlayer");
        // Speaker type 1 turns the speakerphone on, and the track held before the switch is left
        // in STATE_UNINITIALIZED.
        assertEquals(0, engine.setSpeakerType(audioManager, 1));
        assertTrue(audioManager.isSpeakerphoneOn());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, replaced.getState());

        // With RTP on, the 12-byte header is taken off before the 160-byte block is decoded.
        byte[] rtp = new byte[12 + 160];
        // 0x80 is RTP version 2 with no padding, extension or CSRCs, so the header is the fixed 12
        // bytes.
        rtp[0] = (byte) 0x80;
        assertEquals(0, engine.inputData(rtp, rtp.length));
        assertEquals(Arrays.asList(320), blocks);
        // The dump holds all 172 bytes, so input is written before the RTP header is removed.
        assertTrue(new File(tmp.getRoot(), "AudioEngine_InputData.data").length() == rtp.length);

        // The FFT peak at bin 10 of a 1024-byte capture at 44.1 kHz is 430 Hz.
        Visualizer visualizer = ReflectionHelpers.getField(player, "mVisualizer");
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                return 44100;
            }

            @Override
            public int getFft(byte[] fft) {
                // Visualizer FFT bytes come as real and imaginary pairs from index 2, so fft[20]
                // is the real part of bin 10; 10 × 44100 / 1024 = 430.66, reported as 430.
                fft[20] = 100;
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        assertEquals(Long.valueOf(430), frequencies.poll(5, TimeUnit.SECONDS));

        // The waveform is 8-bit unsigned PCM: silence (128) is quieter than a full-scale wave.
        BlockingQueue<Long> volumes = new LinkedBlockingQueue<>();
        // Waveform data needs its own registration, and the field is read again after the off and
        // on toggle instead of reusing the earlier shadow.
        assertEquals(0, engine.setVisualizer(false, AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_FFT_DATA, null));
        assertEquals(0, engine.setVisualizer(true, AudioEngineParam.VISUALIZER_CALLBACK_TYPE.VISUALIZER_CALLBACK_WAVEFORM_DATA,
                (type, value) -> volumes.add(value)));
        ShadowVisualizer waveform = Shadow.extract(ReflectionHelpers.getField(player, "mVisualizer"));
        // Two captures in order: first all 128, which is silence in 8-bit unsigned PCM, then 0 and
        // 255 alternating, a full-scale square wave.
        for (byte[] pair : new byte[][]{{(byte) 128, (byte) 128}, {0, (byte) 255}}) {
            waveform.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] wave) {
                    for (int i = 0; i < wave.length; i++) {
                        wave[i] = pair[i % 2];
                    }
                    return Visualizer.SUCCESS;
                }
            });
            waveform.triggerDataCapture();
        }
        // The first volume must be lower than the second; if either never arrives it is null and
        // the comparison fails on unboxing.
        assertTrue(volumes.poll(5, TimeUnit.SECONDS) < volumes.poll(5, TimeUnit.SECONDS));

        // close releases the loudness enhancer with the track.
        LoudnessEnhancer enhancer = ReflectionHelpers.getField(player, "mloudnessEnhancer");
        assertEquals(0, engine.close());
        // getEnabled on a released effect throws IllegalStateException, and that is how the
        // release is observed.
        assertThrows(IllegalStateException.class, enhancer::getEnabled);
    }

    @Test
    public void mixing() {
        AudioEngine engine = engine(3, param(2, 8000, 64000));
        // Two mix channels are allowed here, and five are refused.
        assertEquals(0, engine.setMaxMixChannelNum(2));
        assertEquals(PARAM_ERROR, engine.setMaxMixChannelNum(5));
        // Channel 0 runs at the mix rate of 8 kHz and channel 1 at 16 kHz, both with codec type 0.
        assertEquals(0, engine.setAudioParamForMixChannel(param(0, 8000, 128000), 0));
        assertEquals(0, engine.setAudioParamForMixChannel(param(0, 16000, 128000), 1));
        List<byte[]> mixed = new CopyOnWriteArrayList<>();
        List<Integer> resampled = new CopyOnWriteArrayList<>();
        assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.MixDataCallBack) (data, len) ->
                mixed.add(Arrays.copyOf(data, len)), 7));
        assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.ResampleDataCallBack) (channel, data, len) ->
                resampled.add(len), 8));
        assertEquals(0, engine.startPlay());
        assertEquals(0, engine.startMix());

        assertEquals(0, engine.inputMixChannelData(0, pcm(320, (short) 1000), 320, true));
        // With only one channel fed, nothing is mixed yet, so the mix waits for the other channel.
        assertTrue(mixed.isEmpty());
        // Channel 1 runs at 16 kHz: 640 bytes are resampled to the 320 of the 8 kHz mix.
        assertEquals(0, engine.inputMixChannelData(1, pcm(640, (short) 2000), 640, true));
        assertEquals(Arrays.asList(320), resampled);
        // Samples add up: 1000 + 2000 = 3000 in each of the 160 samples.
        assertArrayEquals(pcm(320, (short) 3000), mixed.get(0));

        assertEquals(0, engine.inputMixChannelData(0, pcm(320, (short) 30000), 320, true));
        assertEquals(0, engine.inputMixChannelData(1, pcm(640, (short) 30000), 640, true));
        // 30000 + 30000 = 60000 does not fit in 16 bits, so the sum is clamped to 32767 instead of
        // wrapping around.
        assertArrayEquals(pcm(320, Short.MAX_VALUE), mixed.get(1));
        // Data marked as not to be mixed is taken and dropped.
        assertEquals(0, engine.inputMixChannelData(0, pcm(320, (short) 1), 320, false));
        assertEquals(0, engine.stopMix());
        // After stopMix, mix input is refused with a code of its own.
        assertEquals(-2147483634, engine.inputMixChannelData(0, pcm(320, (short) 1), 320, true));
    }

    @Test
    public void filePlaying() throws Exception {
        AudioEngine engine = engine(4, null);
        // Mode 4 opens the WAV without any params, and its length reads as 400.
        assertEquals(0, engine.openFile(TALK));
        assertEquals(400, engine.getFileTime());
        BlockingQueue<Integer> chunks = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> ended = new LinkedBlockingQueue<>();
        assertEquals(0, engine.setFileRefCB((data, len) -> chunks.add(len)));
        assertEquals(0, engine.setFilePlayEndCB(() -> ended.add(true)));
        assertEquals(0, engine.playSound());
        assertEquals(Integer.valueOf(320), chunks.poll(5, TimeUnit.SECONDS));
        // pauseSound(0) and pauseSound(1) both succeed, and playback then runs to its end.
        assertEquals(0, engine.pauseSound(0));
        assertEquals(0, engine.pauseSound(1));
        assertEquals(Boolean.TRUE, ended.poll(5, TimeUnit.SECONDS));
        assertEquals(400, engine.getPlayedTime());
        // After the end, seeking to 0 is accepted but seeking to 1 is refused.
        assertEquals(0, engine.setPlayedTime(0));
        assertEquals(0, engine.getPlayedTime());
        assertEquals(PARAM_ERROR, engine.setPlayedTime(1));
        assertEquals(0, engine.closeFile());
        assertEquals(PARAM_ERROR, engine.openFile(null));
    }

    @Test
    public void processingSettingsAreKeptAndReadBack() throws Exception {
        AudioEngine engine = engine(3, param(2, 8000, 64000));
        assertEquals(0, engine.setAECParam(2));
        AudioEngineParam aec = new AudioEngineParam();
        aec.D_LFREQ = 100;
        aec.S_HFREQ = 3400;
        assertEquals(0, engine.setAecParam(aec));
        AudioEngineParam read = new AudioEngineParam();
        assertEquals(0, engine.getAecParam(read));
        assertEquals(100, read.D_LFREQ);
        assertEquals(3400, read.S_HFREQ);
        assertEquals(0, engine.setAecConfig(1, 1, 0, 1, 0));
        // getAecConfig(3) returns 1, the value at position 3, counting from 0, among
        // setAecConfig's arguments.
        assertEquals(1, engine.getAecConfig(3));
        assertEquals(0, engine.openAlc(true, 3));
        assertEquals(0, engine.setAlcParam(100));
        assertEquals(100, engine.getAlcParam());
        String eq = tmp.newFile("eq.cfg").getPath();
        // An existing empty config file is enough for openEq, and a null path is refused.
        assertEquals(0, engine.openEq(true, eq));
        assertEquals(PARAM_ERROR, engine.openEq(true, null));
        assertEquals(0, engine.openEQ(1, true, eq));
        assertEquals(0, engine.localAEC(true, eq, tmp.getRoot().getPath()));
        assertEquals(0, engine.openAGC());
        assertEquals(0, engine.openAGC(1, true));
        assertEquals(0, engine.setAgcParam(2, 3, 9));
        assertEquals(0, engine.openAnr(0, true));
        assertEquals(0, engine.openPitchShifer(true, 3));
        // This volume accepts 200 and refuses 300, a wider range than the codec param's volume,
        // which refuses 101.
        assertEquals(0, engine.setVolume(200));
        assertEquals(PARAM_ERROR, engine.setVolume(300));
        assertEquals(0, engine.setFastDenoiseMode(true));
        assertEquals(0, engine.openAecHF());
        // The recorder-only mode 2 refuses pitch shifting with WRONG_MODE.
        assertEquals(WRONG_MODE, engine(2, param(2, 8000, 64000)).openPitchShifer(true, 3));

        // Error reports: an RTP intercom fed a packet that is no RTP.
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.ErrorInfoCallBack) (code, info) -> errors.add(code), 4));
        assertEquals(0, engine.setAudioCallBack((AudioEngineCallBack.ResampleDataCallBack) (channel, data, len) -> { }, 8));
        assertEquals(0, engine.setRTPIntercom(true));
        assertEquals(0, engine.startPlay());
        // Twenty zero bytes start with version 0, so they are not RTP; inputData still returns 0,
        // and the failure reaches the slot-4 error callback as PARAM_ERROR within a second.
        assertEquals(0, engine.inputData(new byte[20], 20));
        assertEquals(Integer.valueOf(PARAM_ERROR), errors.poll(1, TimeUnit.SECONDS));
    }
}
