package com.hikvision.audio;

/**
 * Thin Java wrapper over the AudioEngine native library. Each public method forwards to a native
 * function, passing this instance's port as the first argument, and Java keeps no other state.
 */
class AudioCodec {

    static {
        // Runs once, when the class is initialised. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown at that point and no instance can be created.
        System.loadLibrary("AudioEngine");
    }
    /**
     * Encoded and decoded sizes are paired per codec. When a base size changes, the values derived
     * from it change with it.
     */
    public static final int G711_ENC_SIZE = 160;
    /**
     * 160 << 1 = 320.
     */
    public static final int G711_DEC_SIZE = G711_ENC_SIZE  << 1;
    public static final int G722_ENC_SIZE = 80;
    /**
     * 80 * 16 = 1280.
     */
    public static final int G722_DEC_SIZE = G722_ENC_SIZE * 16;
    public static final int G723_ENC_SIZE = 20;
    /**
     * 20 * 24 = 480.
     */
    public static final int G723_DEC_SIZE = G723_ENC_SIZE * 24;
    public static final int G726_ENC_SIZE = 80;
    /**
     * 80 * 8 = 640.
     */
    public static final int G726_DEC_SIZE = G726_ENC_SIZE * 8;
    public static final int G729_ENC_SIZE = 10;
    /**
     * 10 * 16 = 160.
     */
    public static final int G729_DEC_SIZE = G729_ENC_SIZE * 16;
    public static final int AAC_ENC_SIZE = 640;
    /**
     * 640 / 2 = 320. Unlike the other pairs, this one divides the encoded size.
     */
    public static final int AAC_DEC_SIZE = AAC_ENC_SIZE / 2;
    public static final int MPEG2_ENC_SIZE = 144;
    /**
     * This value is not derived from MPEG2_ENC_SIZE: 576 * 8 = 4608.
     */
    public static final int MPEG2_DEC_SIZE =  576 * 8;
    /**
     * Both directions use the same size.
     */
    public static final int OPUS_ENC_SIZE = 2048;
    public static final int OPUS_DEC_SIZE = 2048;
    public static final int AACLD_ENC_SIZE = 2048;
    public static final int AACLD_DEC_SIZE = 2048;

    private static final String TAG = "AudioCodec";
    /**
     * Holds -1 until the constructor stores the native result. Every call passes the value as
     * returned, with no check in Java.
     */
    private int mPort = -1;

    public AudioCodec() {
        // The port is obtained once, at construction, and is never fetched again. release() hands
        // it back.
        mPort = GetPort();
    }

    private native int GetPort();
    private native int FreePort(int port);

    private native int OpenAudioDecoder(int port, int type);
    private native int CloseAudioDecoder(int port);
    private native int DecodeAudioData(int port, byte[] encode,
                                       int enLen, byte[] decode, boolean isDisturb);

    private native int OpenAudioEncoder(int port, int type);
    private native int CloseAudioEncoder(int port);
    private native int PreAudioData(int port, byte[] data, int len);
    private native int EncodeAudioData(int port, byte[] data, int len);
    private native int EncodeAudioDataWithRef(int port, byte[] data,
                                              int dataLen, byte[] encode, int refLen, byte[] refData);

    private native int SetAudioParam(int port, AudioCodecParam param,
                                     int disturbRatio);
    private native int SetAecBufRefIndex(int port, int index);
    private native int SetAecParam(int port, AudioEngineParam param);
    private native AudioEngineParam GetAecParam(int port);
    private native int SetAecConfig(int port, int delay,int enable, int colNum, int EchoPathDelay, int gain);
    private native int GetAecConfig(int port, int type);
    private native int SetWriteFile(int port, boolean isWrite);
    private native int SetVolume(int port, int volume);
    private native int OpenAMer(int port);
    private native int SetIntercomType(int port, int type);
    private native int GetIntercomType(int port);
    private native int OpenAecHF(int port);
    private native int OpenAGC(int port);
    private native int FastDenoiseMode(int port, boolean isOpen);

    private native int DemuxAudioData(int port, byte[] parseBuff, int inLen, byte[] outBuff);
    private native int MuxAudioData(int port, byte[] enData, int enLen, byte[] muxBuff);

    private native int SetRTPIntercom(int port, boolean isSet);
    private native int OpenAlc(int port, boolean isOpen, int threshold);
    private native int SetAlcParam(int port, int gain);
    private native int GetAlcParam(int port);
    private native int OpenEq(int port, boolean isLocal, String file, int len);
    private native int LocalAEC(int port, boolean isOpen,
                                String mic, int micLen, String spk, int spkLen);

    private native int OpenFile(int port, String path);
    private native int CloseFile(int port);
    private native int PlaySound(int port);
    private native int StopSound(int port);
    private native int PauseSound(int port, int p);
    private native int SetPlayedTime(int port, int time);
    private native int GetPlayedTime(int port);
    private native long GetFileTime(int port);
    private native int SetFileRefCB(int port, AudioEngineCallBack.AudFileRefCB cb);
    private native int SetFilePlayEndCB(int port, AudioEngineCallBack.AudFilePlayEndCB cb);
    private native int OpenPitchShifer(int port, boolean isOpen,
                                       int sampleFreq, int pitchShift);

    private native int SetMaxMixChannelNum(int port, int num);
    private native int SetAudioParamForMixChannel(int port,
                                                  AudioCodecParam param, int disturbRatio);
    private native int StartMix(int port, int playStreamType, AudioPlayer player);
    private native int InputMixChannelData(int port, int devType,
                                           byte[] data, int len, boolean isMix2D);
    private native int StopMix(int port);

    private native int SetErrorInfoCallBack(int port, AudioEngineCallBack.ErrorInfoCallBack cb);
    private native int SetResampleCallBack(int port, AudioEngineCallBack.ResampleDataCallBack cb);
    private native int OpenEQ(int port, int id, boolean isOpen, String file, int len);
    private native int OpenAgcEx(int port, int id, boolean isOpen);
    private native int SetAgcParam(int port, int nSampleBitWidth, int nTargetLevel, int nGain);
    private native int OpenAnr(int port, int id, boolean isOpen);
    private native int SetWriteFileEx(int port, boolean isWrite, String path);

    /**
     * Frees the port. mPort keeps its value afterwards, so any later call still passes the same
     * number.
     */
    public int release(){return FreePort(mPort);}

    /**
     * 打开音频解码引擎
     * @param engineType 解码类型
     * @return 返回包括1:成功 其他:查看错误代码
     */
    public int openAudioDecoder(final int engineType){
        return OpenAudioDecoder(mPort,engineType);
    }

    /**
     * 关闭音频解码引擎
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */

    public int closeAudioDecoder(){
        return CloseAudioDecoder(mPort);
    }
    /**
     * 音频解码
     * @param encodeData   解码前的数据
     * @param encodeLen    未解码长度
     * @param decodeData   解码后的数据
     * @param formatString 是否需要调整协议格式
     * @return 返回解码后的长度
     */
    public int decodeAudioData(byte[] encodeData, int encodeLen,
                                 byte[] decodeData,
                                 boolean formatString){
        // formatString is forwarded unchanged into the native isDisturb argument.
        return DecodeAudioData(mPort,encodeData,encodeLen,decodeData,formatString);
    }

    /**
     * 打开音频编码引擎
     * @param engineType 编码类型
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAudioEncoder(final int engineType){
        return OpenAudioEncoder(mPort,engineType);
    }

    /**
     * 关闭音频编码引擎
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int closeAudioEncoder(){
        return CloseAudioEncoder(mPort);
    }

    /**
     * 音频预处理
     * @param capute 采集的音频原始数据
     * @param capLen 采集的数据长度
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int preAudioData(byte[] capute, int capLen){
        return PreAudioData(mPort, capute,capLen);
    }

    /**
     * 音频编码
     * @param capute 待编码的数据
     * @param capLen 待编码数据长度
     * @return 返回值说明
     *         0        - 失败
     *         1        - 编码成功
     */
    public int encodeAudioData(byte[] capute, int capLen){
        return EncodeAudioData(mPort,capute,capLen);
    }

    /**
     * 音频编码(回声消除)
     * @param capute  待编码的数据
     * @param capLen  待编码数据长度
     * @param encode  编码后数据
     * @param encLen  编码后数据长度
     * @param refData 参考数据
     * @return 返回值说明
     *         0        - 失败
     *         1        - 编码成功
     */
    public int encodeAudioDataWithRef(byte[] capute, int capLen,
                                      byte[] encode, int encLen,
                                      byte[] refData){
        // Arguments are forwarded by position, so encLen lands in the native refLen parameter.
        return EncodeAudioDataWithRef(mPort, capute,capLen,encode,encLen,refData);
    }

    /**
     * 设置音频参数
     * @param param    音频参数
     * @param encoFlag 0-解码 1-编码
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setAudioParam(AudioCodecParam param, int encoFlag) {
        // encoFlag is forwarded as the native disturbRatio argument.
        return SetAudioParam(mPort, param, encoFlag);
    }

    /**
     * 设置AEC参考数据索引位置
     * @param index 参考数据索引
     */
    public int setAecRefIndex(int index){
        return SetAecBufRefIndex(mPort, index);
    }

    /**
     * 设置AEC参数
     * @param param aec参数
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setAecParam(AudioEngineParam param){
        return SetAecParam(mPort, param);
    }

    /**
     * 获取Aec参数
     * @return Aec参数
     */
    public AudioEngineParam getAecParam(){
        return GetAecParam(mPort);
    }

    /**
     * 设置Aec配置
     * @param len 数据长度
     * @param p1  采样频率
     * @param p2  帧大小
     * @param p3  延时
     * @param p4  帧合并数目
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setAecConfig(int len, int p1, int p2, int p3, int p4) {
        // Arguments are forwarded by position: len, p1, p2, p3 and p4 become the native delay,
        // enable, colNum, EchoPathDelay and gain.
        return SetAecConfig(mPort,len,p1,p2,p3,p4);
    }

    /**
     * 获取Aec配置
     * @param ioType io类型
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int getAecConfig(int ioType){
        return GetAecConfig(mPort, ioType);
    }

    /**
     * 设置是否写音频文件
     * @param bWrite 是否写文件
     */
    public int setWriteFile(boolean bWrite){
        return SetWriteFile(mPort, bWrite);
    }

    /**
     * 设置音量
     * @param volume 音量 0~255
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setVolume(int volume){
        return SetVolume(mPort, volume);
    }

    /**
     * 打开音频混音
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAMer(){
        return OpenAMer(mPort);
    }

    /**
     * 设置对讲类型
     * @param intercomType 对讲类型
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setIntercomType(int intercomType){
        return SetIntercomType(mPort, intercomType);
    }

    /**
     * 获取对讲类型
     * @return 对讲类型
     */
    public int getIntercomType(){
        return GetIntercomType(mPort);
    }

    /**
     * 打开回声消除
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAecHF(){
        return OpenAecHF(mPort);
    }

    /**
     * 打开音频自动调节
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAGC(){
        return OpenAGC(mPort);
    }

    /**
     * 快速降噪模式
     * @param open 是否打开
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setFastDenoiseMode(boolean open){
        return FastDenoiseMode(mPort, open);
    }

    /**
     * 音频解复用
     * @param muxData 待解析的音频数据
     * @param muxLen  长度
     * @param aacBuf  解析后的aac数据
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int demuxAudioData(byte[] muxData, int muxLen, byte[] aacBuf){
        return DemuxAudioData(mPort, muxData, muxLen, aacBuf);
    }

    /**
     * 音频复用
     * @param aacBuf  需要复用的aac的数据
     * @param aacLen  aac的数据长度
     * @param muxData  复用之后的音频数据
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int muxAudioData(byte[] aacBuf, int aacLen, byte[] muxData){
        return MuxAudioData(mPort, aacBuf, aacLen, muxData);
    }

    /**
     * 设置对讲协议
     * @param rtpEnable 是否打开
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setRTPIntercom(boolean rtpEnable){
        return SetRTPIntercom(mPort, rtpEnable);
    }

    /**
     * 打开音频自动增益
     * @param open      是否打开
     * @param threshold 门限
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAlc(boolean open, int threshold){
        return OpenAlc(mPort, open, threshold);
    }

    /**
     * 设置音频自动增益参数
     * @param gain 增益(0~255)
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setAlcParam(int gain){
        return SetAlcParam(mPort, gain);
    }

    /**
     * 获取音频自动增益参数
     * @return 音频自动增益参数
     */
    public int getAlcParam(){
        return GetAlcParam(mPort);
    }

    /**
     * 设置均衡器
     * @param open    是否打开
     * @param path 参数文件路径
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     *         -2147483645 - 路径为空
     */
    public int openEq(boolean open, String path){
        // A null path is rejected in Java with the sentinel documented above, and no native call
        // is made. An empty string is not rejected and is passed with length 0.
        if(path == null){
            return -2147483645;
        }
        // String.length() counts UTF-16 chars, not encoded bytes.
        int len = path.length();
        return OpenEq(mPort,open,path,len);
    }

    /**
     * 设置本地回声消除
     * @param open    是否打开
     * @param basePath  本地文件路径
     * @param outpath 输出文件路径
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     *         -2147483645 - 路径为空
     */
    public int localAEC(boolean open, String basePath,String outpath){
        // Both paths must be non-null. If either is null, the sentinel is returned before any
        // native call.
        if(basePath == null || outpath == null){
            return -2147483645;
        }
        int basePathLen = basePath.length();
        int outpathLen = outpath.length();
        return LocalAEC(mPort,open, basePath,basePathLen,outpath,outpathLen);
    }


    /**
     * 打开文件
     * @param filepath 文件路径
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     *         -2147483645 - 路径为空
     */
    public int openFile(String filepath){
        // Unlike openEq, no length is passed to the native side.
        if(filepath == null){
           return -2147483645;
        }
      return OpenFile(mPort,filepath);
    }

    /**
     * 关闭文件
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int closeFile(){
        return CloseFile(mPort);
    }

    /**
     * 播放音频
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int playSound(){
        return PlaySound(mPort);
    }

    /**
     * 停止音频
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int stopSound(){
        return StopSound(mPort);
    }

    /**
     * 暂停/继续播放音频
     * @param pause 0暂停、1继续
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int pauseSound(int pause){
        return PauseSound(mPort,pause);
    }


    /**
     * 设置播放时间
     * @param time 时间
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setPlayedTime(int time){
        return SetPlayedTime(mPort,time);
    }

    /**
     * 获取播放时间
     * @return int播放当前时间
     */
    public int getPlayedTime(){
        return GetPlayedTime(mPort);
    }

    /**
     * 获取文件播放时间
     * @return 播放时间
     */
    public long getFileTime(){
        return GetFileTime(mPort);
    }

    /**
     * 设置文件播放回调
     * @param cb 回调函数
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setFileRefCB(AudioEngineCallBack.AudFileRefCB cb){
        return SetFileRefCB(mPort,cb);
    }

    /**
     * 设置文件播放结束回调
     * @param cb 回调函数
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setFilePlayEndCB(AudioEngineCallBack.AudFilePlayEndCB cb){
        return SetFilePlayEndCB(mPort,cb);
    }
    /**
     *调节音频播放输出的音调
     * @param bFlag        是否打开
     * @param nSampleFreq  采样率
     * @param nPitchShift 变调系数，默认为0
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openPitchShifer(boolean bFlag, int nSampleFreq,int nPitchShift){
        return OpenPitchShifer(mPort,bFlag,nSampleFreq,nPitchShift);
    }

    /**
     * 设置支持混音路数
     * @param maxMixChannelNum 混音路数
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setMaxMixChannelNum(int maxMixChannelNum){
        return SetMaxMixChannelNum(mPort,maxMixChannelNum);
    }

    /**
     * nStreamType is forwarded as the native disturbRatio argument.
     */
    public int setAudioParamForMixChannel(AudioCodecParam param, int nStreamType){
        return SetAudioParamForMixChannel(mPort,param, nStreamType);
    }

    /**
     * 初始化混音器和播放器相关资源
     * @param audioRawType 需要采集数据的类型
     * @param player       混音后播放的播放器
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */

    public int startMix(int audioRawType, AudioPlayer player){
        return StartMix(mPort,audioRawType,player);
    }

    /**
     * 输入混音的音频数据
     * @param nStreamType 音频数据类型
     * @param data        音频数据
     * @param len         需要处理的音频数据长度
     * @param mix2D       是否需要软件混音
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int inputMixChannelData(int nStreamType,
                                   byte[] data, int len, boolean mix2D){
        return InputMixChannelData(mPort,nStreamType,data,len,mix2D);
    }

    /**
     * 停止混音句柄相关线程并释放资源
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int stopMix(){
        return StopMix(mPort);
    }

    /**
     * 设置音频引擎内部错误信息回调
     * @param cb 回调函数
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setErrorInfoCallBack(AudioEngineCallBack.ErrorInfoCallBack cb){
        return SetErrorInfoCallBack(mPort,cb);
    }

    /**
     * 设置重采样回调
     * @param cb 回调函数
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int setResampleCallBack(AudioEngineCallBack.ResampleDataCallBack cb){
        return SetResampleCallBack(mPort,cb);
    }


    /**
     * 开启/停止均衡器
     * @param id         均衡器ID
     * @param open       是否开启均衡器
     * @param eqFileName 配置文件全路径名
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     *         -2147483645 - 路径为空
     */

    public int openEQ(int id, boolean open, String eqFileName){
        // This is separate from openEq: it calls the native OpenEQ with an id. A null file name is
        // rejected the same way.
        if(eqFileName == null){
            return -2147483645;
        }
        int len = eqFileName.length();
        return OpenEQ(mPort,id,open,eqFileName,len);
    }

    /**
     * 开启/停止音频自动增益
     * @param id   音频自动增益的资源标识(0 : 局域网内预览 1 : 对讲)
     * @param open 是否开启/停止AGC
     * @return  返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAGC(int id, boolean open){
        // This overload of openAGC calls OpenAgcEx with an id. The no-argument form calls OpenAGC
        // instead.
        return OpenAgcEx(mPort,id,open);
    }

    /**
     * 设置音频自动增益参数
     * @param nBandIndex   对应音频数据所处频段
     * @param nTargetLevel 目标电平
     * @param nGain        增益
     * @return
     *         0        - 失败
     *         1        - 成功
     */
    public int setAgcParam(int nBandIndex, int nTargetLevel, int nGain){
        // nBandIndex is forwarded as the native nSampleBitWidth argument.
        return SetAgcParam(mPort,nBandIndex,nTargetLevel,nGain);
    }

    /**
     * 开启/停止降噪函数
     * @param id   降噪ID
     * @param open 是否开启降噪
     * @return 返回值说明
     *         0        - 失败
     *         1        - 成功
     */
    public int openAnr(int id, boolean open){
        return OpenAnr(mPort,id,open);
    }

    /**
     * 是否保存语音文件
     * @param needSaveStm 是否需要保存需要软件混音的音频数据文件
     * @param path        路径
     * @return
     *         0        - 失败
     *         1        - 成功
     */
    public int setWriteFileEx(boolean needSaveStm, String path){
        // path is not null-checked here, unlike the other methods that take a path.
        return SetWriteFileEx(mPort,needSaveStm,path);
    }

}
