/*
 * Stand-in for the native codec engine behind AudioCodec: a Robolectric shadow of its native
 * methods (the library is not loaded). It answers as AudioEngine and AudioPlayer test the
 * results: 0 is success and errors are negative; decode, encode, demux and mux return lengths.
 * G.711 mu-law (codec type 1) and A-law (type 2) are encoded and decoded for real; other codec
 * types pass PCM through unchanged. RTP demux and mux strip and add a 12-byte header. Mixing sums
 * the channels' 16-bit PCM, clipped, and hands it to AudioPlayer.putAmerDataToPlay. File playing
 * reads a WAV file (16-bit PCM, A-law or mu-law; openFile refuses other PCM depths) and hands each
 * 20 ms of PCM, in real time, to the file reference callback, then calls the end callback. Echo
 * cancelling, noise reduction, gain, EQ and pitch are only kept per port, and read back by their
 * getters.
 */
package com.hikvision.audio;

import com.hikvision.hpsclient.ShadowHPSClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(value = AudioCodec.class, isInAndroidSdk = false)
public class ShadowAudioCodec {
    private static final int ERR_ORDER = -2147483644;
    private static final int ERR_PARAM = -2147483645;
    private static final int ERR_STATE = -2147483634;
    private static final int FILE_CHUNK_MS = 20;
    private static final int RTP_HEAD_LENGTH = 12;

    private static int nextPort = 0;
    private static final Map<Integer, Port> PORTS = new ConcurrentHashMap<>();

    private static class Port {
        int decoderType = -1;
        int encoderType = -1;
        AudioCodecParam[] params = new AudioCodecParam[3];
        int aecRefIndex;
        AudioEngineParam aecParam = new AudioEngineParam();
        int[] aecConfig = new int[5];
        boolean writeFile;
        String writeFilePath;
        int volume = 255;
        boolean amer;
        boolean aecHF;
        boolean agc;
        boolean fastDenoise;
        boolean rtpIntercom;
        int intercomType = 1;
        boolean alc;
        int alcThreshold;
        int alcGain;
        String eqFile;
        String[] localAec;
        Map<Integer, String> eqById = new ConcurrentHashMap<>();
        Map<Integer, Boolean> agcById = new ConcurrentHashMap<>();
        Map<Integer, Boolean> anrById = new ConcurrentHashMap<>();
        int[] agcParam;
        int[] pitch;
        int rtpSequence;
        int rtpTimestamp;
        AudioEngineCallBack.ErrorInfoCallBack errorCallBack;
        AudioEngineCallBack.ResampleDataCallBack resampleCallBack;
        // file playing
        byte[] filePcm;
        int fileByteRate;
        volatile int filePos;
        volatile boolean filePaused;
        volatile Thread fileThread;
        AudioEngineCallBack.AudFileRefCB fileRefCB;
        AudioEngineCallBack.AudFilePlayEndCB filePlayEndCB;
        // mixing
        int maxMixChannels;
        AudioCodecParam[] mixParams = new AudioCodecParam[4];
        ByteArrayOutputStream[] mixBuffers = new ByteArrayOutputStream[4];
        int mixRate;
        AudioPlayer mixPlayer;
    }

    /**
     * With this empty body, Robolectric runs nothing in place of AudioCodec's own static
     * initializer, so none of that class's static setup takes place under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int GetPort() {
        synchronized (PORTS) {
            int port = nextPort++;
            PORTS.put(port, new Port());
            return port;
        }
    }

    @Implementation
    protected int FreePort(int port) {
        Port p = PORTS.remove(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.fileThread = null;
        return 0;
    }

    @Implementation
    protected int OpenAudioDecoder(int port, int type) {
        Port p = PORTS.get(port);
        if (p == null || type < 0 || type > 13) {
            return ERR_PARAM;
        }
        p.decoderType = type;
        return 0;
    }

    @Implementation
    protected int CloseAudioDecoder(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.decoderType == -1) {
            return ERR_ORDER;
        }
        p.decoderType = -1;
        return 0;
    }

    @Implementation
    protected int DecodeAudioData(int port, byte[] encode, int enLen, byte[] decode, boolean isDisturb) {
        Port p = PORTS.get(port);
        if (p == null || p.decoderType == -1) {
            return error(p, ERR_ORDER, "decoder is not open");
        }
        if (encode == null || decode == null || enLen <= 0 || enLen > encode.length) {
            return error(p, ERR_PARAM, "bad decode buffer");
        }
        if (p.decoderType == 1 || p.decoderType == 2) {
            if (decode.length < enLen * 2) {
                return error(p, ERR_PARAM, "decode buffer too small");
            }
            ByteBuffer out = ByteBuffer.wrap(decode).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < enLen; i++) {
                out.putShort(p.decoderType == 1 ? ulawToLinear(encode[i]) : alawToLinear(encode[i]));
            }
            return enLen * 2;
        }
        int len = Math.min(enLen, decode.length);
        System.arraycopy(encode, 0, decode, 0, len);
        return len;
    }

    @Implementation
    protected int OpenAudioEncoder(int port, int type) {
        Port p = PORTS.get(port);
        if (p == null || type < 0 || type > 13) {
            return ERR_PARAM;
        }
        p.encoderType = type;
        return 0;
    }

    @Implementation
    protected int CloseAudioEncoder(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.encoderType == -1) {
            return ERR_ORDER;
        }
        p.encoderType = -1;
        return 0;
    }

    @Implementation
    protected int PreAudioData(int port, byte[] data, int len) {
        return PORTS.containsKey(port) && data != null && len > 0 && len <= data.length ? 0 : ERR_PARAM;
    }

    /**
     * Encodes in place and returns the encoded length.
     */
    @Implementation
    protected int EncodeAudioData(int port, byte[] data, int len) {
        return encode(PORTS.get(port), data, len, data);
    }

    @Implementation
    protected int EncodeAudioDataWithRef(int port, byte[] data, int dataLen, byte[] encode, int refLen, byte[] refData) {
        return encode(PORTS.get(port), data, dataLen, encode);
    }

    @Implementation
    protected int SetAudioParam(int port, AudioCodecParam param, int disturbRatio) {
        Port p = PORTS.get(port);
        if (p == null || param == null || disturbRatio < 1 || disturbRatio > 2) {
            return ERR_PARAM;
        }
        p.params[disturbRatio] = param;
        return 0;
    }

    @Implementation
    protected int SetAecBufRefIndex(int port, int index) {
        Port p = PORTS.get(port);
        if (p == null || index < 0) {
            return ERR_PARAM;
        }
        p.aecRefIndex = index;
        return 0;
    }

    @Implementation
    protected int SetAecParam(int port, AudioEngineParam param) {
        Port p = PORTS.get(port);
        if (p == null || param == null) {
            return ERR_PARAM;
        }
        AudioEngineParam copy = new AudioEngineParam();
        copy.D_LFREQ = param.D_LFREQ;
        copy.D_HFREQ = param.D_HFREQ;
        copy.P_LFREQ = param.P_LFREQ;
        copy.P_HFREQ = param.P_HFREQ;
        copy.S_LFREQ = param.S_LFREQ;
        copy.S_HFREQ = param.S_HFREQ;
        p.aecParam = copy;
        return 0;
    }

    @Implementation
    protected AudioEngineParam GetAecParam(int port) {
        Port p = PORTS.get(port);
        return p == null ? null : p.aecParam;
    }

    @Implementation
    protected int SetAecConfig(int port, int delay, int enable, int colNum, int EchoPathDelay, int gain) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.aecConfig = new int[]{delay, enable, colNum, EchoPathDelay, gain};
        return 0;
    }

    /**
     * The value set by SetAecConfig in that position (0 to 4).
     */
    @Implementation
    protected int GetAecConfig(int port, int type) {
        Port p = PORTS.get(port);
        if (p == null || type < 0 || type >= p.aecConfig.length) {
            return ERR_PARAM;
        }
        return p.aecConfig[type];
    }

    @Implementation
    protected int SetWriteFile(int port, boolean isWrite) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.writeFile = isWrite;
        return 0;
    }

    @Implementation
    protected int SetVolume(int port, int volume) {
        Port p = PORTS.get(port);
        if (p == null || volume < 0 || volume > 255) {
            return ERR_PARAM;
        }
        p.volume = volume;
        return 0;
    }

    @Implementation
    protected int OpenAMer(int port) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.amer = true;
        return 0;
    }

    @Implementation
    protected int SetIntercomType(int port, int type) {
        Port p = PORTS.get(port);
        if (p == null || (type != 0 && type != 1)) {
            return ERR_PARAM;
        }
        p.intercomType = type;
        return 0;
    }

    @Implementation
    protected int GetIntercomType(int port) {
        Port p = PORTS.get(port);
        return p == null ? ERR_PARAM : p.intercomType;
    }

    @Implementation
    protected int OpenAecHF(int port) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.aecHF = true;
        return 0;
    }

    @Implementation
    protected int OpenAGC(int port) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.agc = true;
        return 0;
    }

    @Implementation
    protected int FastDenoiseMode(int port, boolean isOpen) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.fastDenoise = isOpen;
        return 0;
    }

    /**
     * Strips the RTP header (12 bytes and any CSRCs) and returns the payload length; what is no
     * RTP packet gives no payload (0) and an error report.
     */
    @Implementation
    protected int DemuxAudioData(int port, byte[] parseBuff, int inLen, byte[] outBuff) {
        Port p = PORTS.get(port);
        int head = RTP_HEAD_LENGTH + (parseBuff == null || parseBuff.length == 0 ? 0 : 4 * (parseBuff[0] & 0x0F));
        int len = inLen - head;
        if (p == null || parseBuff == null || outBuff == null || inLen > parseBuff.length || len < 0 || len > outBuff.length
                || (parseBuff[0] & 0xC0) != 0x80) {
            error(p, ERR_PARAM, "not an RTP packet");
            return 0;
        }
        System.arraycopy(parseBuff, head, outBuff, 0, len);
        return len;
    }

    /**
     * Adds an RTP header: version 2, the payload type of the encoder (0 mu-law, 8 A-law, else
     * 96), a sequence number and a timestamp in samples.
     */
    @Implementation
    protected int MuxAudioData(int port, byte[] enData, int enLen, byte[] muxBuff) {
        Port p = PORTS.get(port);
        if (p == null || enData == null || muxBuff == null || enLen <= 0 || enLen > enData.length
                || muxBuff.length < enLen + RTP_HEAD_LENGTH) {
            return error(p, ERR_PARAM, "bad RTP mux buffer");
        }
        int payloadType = p.encoderType == 1 ? 0 : p.encoderType == 2 ? 8 : 96;
        ByteBuffer head = ByteBuffer.wrap(muxBuff).order(ByteOrder.BIG_ENDIAN);
        head.put((byte) 0x80).put((byte) payloadType).putShort((short) p.rtpSequence++)
                .putInt(p.rtpTimestamp).putInt(0x48500000 | port);
        p.rtpTimestamp += p.encoderType == 1 || p.encoderType == 2 ? enLen : enLen / 2;
        System.arraycopy(enData, 0, muxBuff, RTP_HEAD_LENGTH, enLen);
        return enLen + RTP_HEAD_LENGTH;
    }

    @Implementation
    protected int SetRTPIntercom(int port, boolean isSet) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.rtpIntercom = isSet;
        return 0;
    }

    @Implementation
    protected int OpenAlc(int port, boolean isOpen, int threshold) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.alc = isOpen;
        p.alcThreshold = threshold;
        return 0;
    }

    @Implementation
    protected int SetAlcParam(int port, int gain) {
        Port p = PORTS.get(port);
        if (p == null || gain < 0 || gain > 255) {
            return ERR_PARAM;
        }
        p.alcGain = gain;
        return 0;
    }

    @Implementation
    protected int GetAlcParam(int port) {
        Port p = PORTS.get(port);
        return p == null ? ERR_PARAM : p.alcGain;
    }

    @Implementation
    protected int OpenEq(int port, boolean isLocal, String file, int len) {
        Port p = PORTS.get(port);
        if (p == null || file == null || len != file.length()) {
            return ERR_PARAM;
        }
        p.eqFile = file;
        return 0;
    }

    @Implementation
    protected int LocalAEC(int port, boolean isOpen, String mic, int micLen, String spk, int spkLen) {
        Port p = PORTS.get(port);
        if (p == null || mic == null || spk == null || micLen != mic.length() || spkLen != spk.length()) {
            return ERR_PARAM;
        }
        p.localAec = isOpen ? new String[]{mic, spk} : null;
        return 0;
    }

    @Implementation
    protected int OpenFile(int port, String path) {
        Port p = PORTS.get(port);
        if (p == null || path == null) {
            return ERR_PARAM;
        }
        if (p.filePcm != null) {
            return ERR_STATE;
        }
        try {
            byte[] wav = Files.readAllBytes(new File(path).toPath());
            return readWavPcm(p, wav) ? 0 : ERR_PARAM;
        } catch (IOException e) {
            return ERR_PARAM;
        }
    }

    @Implementation
    protected int CloseFile(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.filePcm == null) {
            return ERR_ORDER;
        }
        p.fileThread = null;
        p.filePcm = null;
        return 0;
    }

    @Implementation
    protected int PlaySound(int port) {
        final Port p = PORTS.get(port);
        if (p == null || p.filePcm == null) {
            return ERR_ORDER;
        }
        if (p.fileThread != null) {
            return ERR_STATE;
        }
        p.filePaused = false;
        p.fileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                playFile(p);
            }
        }, "AudioCodec-file");
        p.fileThread.start();
        return 0;
    }

    @Implementation
    protected int StopSound(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.fileThread == null) {
            return ERR_ORDER;
        }
        p.fileThread = null;
        p.filePos = 0;
        return 0;
    }

    /**
     * @param pause 0 pauses, 1 goes on
     */
    @Implementation
    protected int PauseSound(int port, int pause) {
        Port p = PORTS.get(port);
        if (p == null || p.fileThread == null) {
            return ERR_ORDER;
        }
        if (pause != 0 && pause != 1) {
            return ERR_PARAM;
        }
        p.filePaused = pause == 0;
        return 0;
    }

    /**
     * @param time seconds from the start of the file
     */
    @Implementation
    protected int SetPlayedTime(int port, int time) {
        Port p = PORTS.get(port);
        if (p == null || p.filePcm == null) {
            return ERR_ORDER;
        }
        long pos = (long) time * p.fileByteRate;
        if (time < 0 || pos > p.filePcm.length) {
            return ERR_PARAM;
        }
        p.filePos = (int) pos & ~1;
        return 0;
    }

    /**
     * Milliseconds played.
     */
    @Implementation
    protected int GetPlayedTime(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.filePcm == null) {
            return -1;
        }
        return (int) (p.filePos * 1000L / p.fileByteRate);
    }

    /**
     * Milliseconds in the file.
     */
    @Implementation
    protected long GetFileTime(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.filePcm == null) {
            return -1;
        }
        return p.filePcm.length * 1000L / p.fileByteRate;
    }

    @Implementation
    protected int SetFileRefCB(int port, AudioEngineCallBack.AudFileRefCB cb) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.fileRefCB = cb;
        return 0;
    }

    @Implementation
    protected int SetFilePlayEndCB(int port, AudioEngineCallBack.AudFilePlayEndCB cb) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.filePlayEndCB = cb;
        return 0;
    }

    @Implementation
    protected int OpenPitchShifer(int port, boolean isOpen, int sampleFreq, int pitchShift) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.pitch = isOpen ? new int[]{sampleFreq, pitchShift} : null;
        return 0;
    }

    @Implementation
    protected int SetMaxMixChannelNum(int port, int num) {
        Port p = PORTS.get(port);
        if (p == null || num < 2 || num > 4) {
            return ERR_PARAM;
        }
        p.maxMixChannels = num;
        return 0;
    }

    @Implementation
    protected int SetAudioParamForMixChannel(int port, AudioCodecParam param, int disturbRatio) {
        Port p = PORTS.get(port);
        if (p == null || param == null || disturbRatio < 0 || disturbRatio >= p.maxMixChannels) {
            return ERR_PARAM;
        }
        p.mixParams[disturbRatio] = param;
        return 0;
    }

    /**
     * @param playStreamType the sample rate to mix at
     */
    @Implementation
    protected int StartMix(int port, int playStreamType, AudioPlayer player) {
        Port p = PORTS.get(port);
        if (p == null || player == null || playStreamType <= 0) {
            return ERR_PARAM;
        }
        if (p.mixPlayer != null) {
            return ERR_STATE;
        }
        p.mixRate = playStreamType;
        p.mixPlayer = player;
        for (int i = 0; i < p.mixBuffers.length; i++) {
            p.mixBuffers[i] = new ByteArrayOutputStream();
        }
        return 0;
    }

    /**
     * Buffers the channel's PCM, resampled to the mix rate, and mixes as soon as every channel
     * with parameters has data.
     */
    @Implementation
    protected int InputMixChannelData(int port, int devType, byte[] data, int len, boolean isMix2D) {
        Port p = PORTS.get(port);
        if (p == null || p.mixPlayer == null) {
            return ERR_ORDER;
        }
        if (devType < 0 || devType >= p.maxMixChannels || p.mixParams[devType] == null
                || data == null || len <= 0 || len > data.length) {
            return ERR_PARAM;
        }
        byte[] pcm = new byte[len & ~1];
        System.arraycopy(data, 0, pcm, 0, pcm.length);
        int rate = p.mixParams[devType].nSampleRate;
        if (rate != p.mixRate) {
            pcm = resample(pcm, rate, p.mixRate);
            if (p.resampleCallBack != null) {
                p.resampleCallBack.onResampleDataCallBack(devType, pcm, pcm.length);
            }
        }
        byte[] mixed;
        synchronized (p) {
            p.mixBuffers[devType].write(pcm, 0, pcm.length);
            mixed = mix(p);
        }
        if (mixed != null) {
            p.mixPlayer.putAmerDataToPlay(mixed, mixed.length);
        }
        return 0;
    }

    @Implementation
    protected int StopMix(int port) {
        Port p = PORTS.get(port);
        if (p == null || p.mixPlayer == null) {
            return ERR_ORDER;
        }
        p.mixPlayer = null;
        return 0;
    }

    @Implementation
    protected int SetErrorInfoCallBack(int port, AudioEngineCallBack.ErrorInfoCallBack cb) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.errorCallBack = cb;
        return 0;
    }

    @Implementation
    protected int SetResampleCallBack(int port, AudioEngineCallBack.ResampleDataCallBack cb) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.resampleCallBack = cb;
        return 0;
    }

    @Implementation
    protected int OpenEQ(int port, int id, boolean isOpen, String file, int len) {
        Port p = PORTS.get(port);
        if (p == null || file == null || len != file.length()) {
            return ERR_PARAM;
        }
        if (isOpen) {
            p.eqById.put(id, file);
        } else {
            p.eqById.remove(id);
        }
        return 0;
    }

    @Implementation
    protected int OpenAgcEx(int port, int id, boolean isOpen) {
        Port p = PORTS.get(port);
        if (p == null || (id != 0 && id != 1)) {
            return ERR_PARAM;
        }
        p.agcById.put(id, isOpen);
        return 0;
    }

    @Implementation
    protected int SetAgcParam(int port, int nSampleBitWidth, int nTargetLevel, int nGain) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.agcParam = new int[]{nSampleBitWidth, nTargetLevel, nGain};
        return 0;
    }

    @Implementation
    protected int OpenAnr(int port, int id, boolean isOpen) {
        Port p = PORTS.get(port);
        if (p == null) {
            return ERR_PARAM;
        }
        p.anrById.put(id, isOpen);
        return 0;
    }

    @Implementation
    protected int SetWriteFileEx(int port, boolean isWrite, String path) {
        Port p = PORTS.get(port);
        if (p == null || (isWrite && path == null)) {
            return ERR_PARAM;
        }
        p.writeFile = isWrite;
        p.writeFilePath = path;
        return 0;
    }

    private static int encode(Port p, byte[] pcm, int len, byte[] out) {
        if (p == null || p.encoderType == -1) {
            return error(p, ERR_ORDER, "encoder is not open");
        }
        if (pcm == null || out == null || len <= 0 || len > pcm.length) {
            return error(p, ERR_PARAM, "bad encode buffer");
        }
        if (p.encoderType == 1 || p.encoderType == 2) {
            int samples = len / 2;
            if (out.length < samples) {
                return error(p, ERR_PARAM, "encode buffer too small");
            }
            ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < samples; i++) {
                short sample = in.getShort(i * 2);
                out[i] = p.encoderType == 1 ? linearToUlaw(sample) : linearToAlaw(sample);
            }
            return samples;
        }
        int n = Math.min(len, out.length);
        if (out != pcm) {
            System.arraycopy(pcm, 0, out, 0, n);
        }
        return n;
    }

    private static int error(Port p, int code, String info) {
        if (p != null && p.errorCallBack != null) {
            p.errorCallBack.onErrorInfoCallBack(code, info);
        }
        return code;
    }

    /**
     * Takes the same number of bytes from every channel with parameters and sums them; null while
     * one of them has none.
     */
    private static byte[] mix(Port p) {
        int n = Integer.MAX_VALUE;
        for (int i = 0; i < p.maxMixChannels; i++) {
            if (p.mixParams[i] != null) {
                n = Math.min(n, p.mixBuffers[i].size());
            }
        }
        if (n == 0 || n == Integer.MAX_VALUE) {
            return null;
        }
        int[] sum = new int[n / 2];
        for (int i = 0; i < p.maxMixChannels; i++) {
            if (p.mixParams[i] == null) {
                continue;
            }
            byte[] data = p.mixBuffers[i].toByteArray();
            ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (int s = 0; s < sum.length; s++) {
                sum[s] += in.getShort(s * 2);
            }
            p.mixBuffers[i].reset();
            p.mixBuffers[i].write(data, n, data.length - n);
        }
        ByteBuffer out = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : sum) {
            out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
        }
        return out.array();
    }

    private static byte[] resample(byte[] pcm, int fromRate, int toRate) {
        int samples = pcm.length / 2;
        int outSamples = (int) ((long) samples * toRate / fromRate);
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(outSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < outSamples; i++) {
            out.putShort(in.getShort((int) ((long) i * fromRate / toRate) * 2));
        }
        return out.array();
    }

    private static void playFile(Port p) {
        Thread self = Thread.currentThread();
        int chunk = Math.max(2, p.fileByteRate * FILE_CHUNK_MS / 1000 & ~1);
        while (p.fileThread == self) {
            try {
                Thread.sleep(FILE_CHUNK_MS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] pcm = p.filePcm;
            if (p.filePaused || pcm == null || p.fileThread != self) {
                continue;
            }
            int pos = p.filePos;
            if (pos >= pcm.length) {
                p.fileThread = null;
                if (p.filePlayEndCB != null) {
                    p.filePlayEndCB.onAudFilePlayEndCB();
                }
                return;
            }
            int len = Math.min(chunk, pcm.length - pos);
            byte[] data = new byte[len];
            System.arraycopy(pcm, pos, data, 0, len);
            p.filePos = pos + len;
            if (p.fileRefCB != null) {
                p.fileRefCB.onAudFileRefCB(data, len);
            }
        }
    }

    /**
     * Reads a RIFF WAVE file of 16-bit PCM (tag 1), A-law (6) or mu-law (7) into 16-bit PCM.
     */
    private static boolean readWavPcm(Port p, byte[] wav) {
        int[] format = ShadowHPSClient.readWav(wav);
        if (format == null || format[3] <= 0 || format[4] <= 0) {
            return false;
        }
        int tag = format[0];
        int start = format[1];
        int len = format[2];
        byte[] pcm;
        if (tag == 1 && format[5] == 16) {
            pcm = Arrays.copyOfRange(wav, start, start + (len & ~1));
        } else if (tag == 6 || tag == 7) {
            ByteBuffer out = ByteBuffer.allocate(len * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < len; i++) {
                out.putShort(tag == 6 ? alawToLinear(wav[start + i]) : ulawToLinear(wav[start + i]));
            }
            pcm = out.array();
        } else {
            return false;
        }
        p.filePcm = pcm;
        p.fileByteRate = format[4] * format[3] * 2;
        p.filePos = 0;
        return pcm.length > 0;
    }

    // G.711 (ITU-T) companding

    private static byte linearToUlaw(short sample) {
        int pcm = sample;
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) {
            pcm = -pcm;
        }
        pcm = Math.min(pcm, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static short ulawToLinear(byte value) {
        int u = ~value & 0xFF;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
    }

    private static byte linearToAlaw(short sample) {
        int pcm = sample;
        int sign = pcm >= 0 ? 0x80 : 0;
        if (sign == 0) {
            pcm = -pcm - 1;
        }
        pcm = Math.min(pcm, 32767) >> 3;
        int exponent = 0;
        while (pcm >= 32 && exponent < 7) {
            pcm >>= 1;
            exponent++;
        }
        int mantissa = exponent == 0 ? pcm >> 1 : pcm & 0x0F;
        return (byte) ((sign | (exponent << 4) | mantissa) ^ 0x55);
    }

    private static short alawToLinear(byte value) {
        int a = (value ^ 0x55) & 0xFF;
        int exponent = (a & 0x70) >> 4;
        int t = (a & 0x0F) << 4;
        t = exponent == 0 ? t + 8 : (t + 0x108) << (exponent - 1);
        return (short) ((a & 0x80) != 0 ? t : -t);
    }
}
