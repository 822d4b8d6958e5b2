/*
 * Fronts one AudioCodec and, depending on the work mode, an AudioPlayer, an AudioRecoder or both,
 * each built around that same codec instance. Callers construct with a mode from 1 to 5, call
 * open() to build the parts for that mode, pass parameters through setAudioParam (validated by
 * checkParam, saved per direction and handed to codec, player and recorder), then start, feed and
 * stop play or record, and finally close(). Mode 1 plays, mode 2 records, mode 3 has both plus
 * mixing, loudness and visualizer calls, mode 4 has only the codec and the file-playback calls,
 * and mode 5 has only the codec. Every public call reports through an int, 0 on success and fixed
 * negative codes when the open state, mode or parameters do not allow it.
 */
package com.hikvision.audio;

import android.media.AudioManager;
import android.util.Log;

/**
 * One instance serves one mode for its whole life: mMode is fixed in the constructor, and open()
 * builds only the parts that mode needs, so the null checks in later methods also act as mode
 * checks.
 */
public class AudioEngine {
    public static final String TAG = "AudioEngine";
    
    /**
     * Set only by a successful open() and cleared only by a close() that gets through every
     * release step; nearly every method returns -2147483644 while it is false.
     */
    private boolean isOpened = false;
    /**
     * Guards the one-time hand-off of parameters to the player: only the first accepted
     * setAudioParam call after open reaches mAudioPlayer.
     */
    private boolean isParamSet = false;
    /**
     * Gate for startPlay and startRecord; raised by setAudioParam or setAudioParamForMixChannel
     * once the codec accepts a param, and lowered by close.
     */
    private boolean isParamCorrect = false;
    
    /**
     * Stays -1 when the constructor gets an unsupported mode, which makes open() fail with
     * Integer.MIN_VALUE.
     */
    private int mMode = -1;
    
    //play param
    private int mPlayCodecType = -1;
    /**
     * Together with mPlayCodecType these keep the last play-direction param; -1 means never set,
     * and getAudioParam tests the codec type against -1 to report that.
     */
    private int mPlayBitWidth = -1;
    private int mPlaySampleRate = -1;
    private int mPlayBitRate = -1;
    private int mPlayChannel = -1;
    /**
     * Kept as a fraction from 0.0 to 1.0 (nVolume / 100), not as the 0-100 value callers pass.
     */
    private float mPlayVolume = 0.5f;
    
    //recode param
    private int mRecordCodecType = -1;
    /**
     * Record-direction twins of the play fields, with the same -1 meaning and no volume.
     */
    private int mRecordBitWidth = -1;
    private int mRecordSampleRate = -1;
    private int mRecordBitRate = -1;
    private int mRecordChannel = -1;
    
    
    /**
     * Built by open() and nulled by close(); modes 4 and 5 leave player and recorder null, and any
     * that exist share mAudioCodec.
     */
    private AudioRecoder mAudioRecoder = null;         ///<录音器
    private AudioPlayer mAudioPlayer = null;           ///<播放器
    private AudioCodec mAudioCodec = null;             ///<解码器
    
    private static String tag = "以下是不建议调用的接口";
    
    /** @fn AudioEngine
    *   构造函数，初始化为默认值
    * @param mode  engine work mode (1-5)
    */
    public AudioEngine(int mode){
        // Any value outside 1-5 returns early with mMode left at -1; the caller learns of it only
        // when open() returns Integer.MIN_VALUE.
        if((mode != 1) && (mode != 3) &&
                (mode != 2) && (mode != 4) &&
                (mode != 5)){
            
            return;
        }
        mMode = mode;
    }
    
    /**
     * Rejects a param through early returns: first general ranges (codec type 0-13, volume 0-100,
     * one or two channels with stereo only for types 0, 1, 2, 9 and 10, bit width exactly 2,
     * sample rate 8000-48000, bit rate 5300-256000), then the per-codec table below. A type with
     * no branch, such as 13, passes on the general checks alone. Example: type 3, mono, 16000 Hz,
     * 24000 bps clears every general check and the type 3 branch, so the result is true; the same
     * at 8000 Hz fails in that branch.
     */
    private boolean checkParam(AudioCodecParam param){
        if(param == null){
            return false;
        }
        int codeType = param.nCodecType;
        if(codeType < 0 || codeType > 13) {
            return false;
        }
        if(param.nVolume < 0||param.nVolume > 100){
            return false;
        }
        
        if(param.nChannel < 1 || param.nChannel > 2){
            return false;
        }
        // only these codec types support two channels
        if(codeType != 2
                && codeType != 1
                && codeType != 0
                && codeType != 9
                && codeType != 10){
            if(param.nChannel == 2){
                return false;
            }
        }
        // Width 2 is the only value accepted, whatever the codec.
        if(param.nBitWidth != 2){
            return false;
        }
        if(param.nSampleRate < 8000 || param.nSampleRate > 48000){
            return false;
        }
        // This range runs before the per-codec lists, so for example 300000 bps fails here even
        // for a type that has no list of its own.
        if(param.nBitRate < 5300 || param.nBitRate > 256000){
            return false;
        }
        
        // Type 0 is bound only in sample rate; its bit rate just has to lie in the general range.
        if(codeType == 0){
            if(param.nSampleRate != 8000 && param.nSampleRate != 16000
                    && param.nSampleRate != 32000 && param.nSampleRate != 48000){
                return false;
            }

        }else if(codeType == 1
                || codeType == 2){
            if(param.nSampleRate != 8000){
                return false;
            }
            if(param.nBitRate != 64000){
                return false;
            }

        }else if(codeType == 3){
            if(param.nSampleRate != 16000){
                return false;
            }
            if(param.nBitRate != 16000 && param.nBitRate != 24000 && param.nBitRate != 32000){
                return false;
            }
    
        }else if(codeType == 7){
            // Types 7 and 8 lie inside 0-13 but are always rejected.
            return false;

        }else if(codeType == 12){
            if(param.nSampleRate != 16000){
                return false;
            }
            if(param.nBitRate != 64000){
                return false;
            }

        }else if(codeType == 4){
            if(param.nSampleRate != 8000){
                return false;
            }
            if(param.nBitRate != 16000){
                return false;
            }

        }else if(codeType == 8){
            return false;

        }else if(codeType == 6){
            // Type 6 allows more bit rates as the sample rate grows: at 8000 Hz the top is 32000,
            // at 32000 Hz it is 128000. 44100 Hz is accepted here, but 8000 bps at 44100 Hz fails
            // because it is not in that list.
            if((param.nSampleRate == 8000)){
                if(param.nBitRate != 8000 && param.nBitRate != 16000 && param.nBitRate != 32000){
                    return false;
                }
            } else if(param.nSampleRate == 16000){
                if(param.nBitRate != 8000 && param.nBitRate != 16000 && param.nBitRate != 32000 && param.nBitRate != 64000){
                    return false;
                }
            } else if(param.nSampleRate == 32000){
                if(param.nBitRate != 8000 && param.nBitRate != 16000 && param.nBitRate != 32000 && param.nBitRate != 64000
                        && param.nBitRate != 128000){
                    return false;
                }
            } else if(param.nSampleRate == 48000 || param.nSampleRate == 44100){
                if(param.nBitRate != 16000 && param.nBitRate != 32000 && param.nBitRate != 64000 && param.nBitRate != 128000){
                    return false;
                }
            }else{
                return false;
            }

        }else if(codeType == 5){
            // Type 5 has no 8000 Hz case, so 8000 Hz falls to the else and fails; 144000 bps is
            // allowed at 16000 Hz but not at the higher rates.
            if(param.nSampleRate == 16000){
                if(param.nBitRate != 8000 && param.nBitRate != 16000 && param.nBitRate != 24000
                        && param.nBitRate != 32000 && param.nBitRate != 40000 && param.nBitRate != 48000
                        && param.nBitRate != 56000 && param.nBitRate != 64000 && param.nBitRate != 80000
                        && param.nBitRate != 96000 && param.nBitRate != 112000 && param.nBitRate != 128000
                        && param.nBitRate != 144000 && param.nBitRate != 160000){
                    return false;
                }
            } else if(param.nSampleRate == 32000 || param.nSampleRate == 44100 || param.nSampleRate == 48000){
                if(param.nBitRate != 32000 && param.nBitRate != 48000 && param.nBitRate != 56000
                        && param.nBitRate != 64000 && param.nBitRate != 80000 && param.nBitRate != 96000
                        && param.nBitRate != 112000 && param.nBitRate != 128000 && param.nBitRate != 160000
                        && param.nBitRate != 192000){
                    return false;
                }
            }else{
                return false;
            }
        }else if(codeType == 9){
            // Type 9 gives 8000 and 16000 Hz one shared list, with 6000 bps the lowest value that
            // also clears the general 5300 floor; 32000 and 44100 Hz are rejected.
            if(param.nSampleRate == 8000 || param.nSampleRate == 16000){
                if(param.nBitRate != 6000 && param.nBitRate != 8000 && param.nBitRate != 16000
                        && param.nBitRate != 32000 && param.nBitRate != 64000){
                    return false;
                }
            } else if(param.nSampleRate == 48000){
                if(param.nBitRate != 16000 && param.nBitRate != 32000 && param.nBitRate != 64000
                        && param.nBitRate != 128000 && param.nBitRate != 160000 && param.nBitRate != 192000){
                    return false;
                }
            }else{
                return false;
            }
        }else if(codeType == 10){
            // Type 10 uses one bit-rate list for all five sample rates it accepts.
            if((param.nSampleRate == 8000) || (param.nSampleRate == 16000) || (param.nSampleRate == 32000)
                    || (param.nSampleRate == 44100) || (param.nSampleRate == 48000)){
                if (param.nBitRate != 16000 && param.nBitRate != 32000 && param.nBitRate != 48000
                        && param.nBitRate != 64000 && param.nBitRate != 128000 && param.nBitRate != 160000
                        && param.nBitRate != 192000 && param.nBitRate != 256000){
                    return false;
                }
            }else{
                return false;
            }
            
        }else if(codeType == 11){
            // Type 11 splits like type 5 but also accepts 8000 Hz, and adds 256000 bps for the
            // higher rates.
            if((param.nSampleRate == 8000) || (param.nSampleRate == 16000)){
                if (param.nBitRate != 8000 && param.nBitRate != 16000 && param.nBitRate != 24000
                        && param.nBitRate != 32000 && param.nBitRate != 40000 && param.nBitRate != 48000
                        && param.nBitRate != 56000 && param.nBitRate != 64000 && param.nBitRate != 80000
                        && param.nBitRate != 96000 && param.nBitRate != 112000 && param.nBitRate != 128000
                        && param.nBitRate != 144000 && param.nBitRate != 160000){
                    return false;
                }
                
            }else if((param.nSampleRate == 32000) || (param.nSampleRate == 44100) || (param.nSampleRate == 48000)){
                if (param.nBitRate != 32000 && param.nBitRate != 40000 && param.nBitRate != 48000
                        && param.nBitRate != 56000 && param.nBitRate != 64000 && param.nBitRate != 80000
                        && param.nBitRate != 96000 && param.nBitRate != 112000 && param.nBitRate != 128000
                        && param.nBitRate != 160000 && param.nBitRate != 192000 && param.nBitRate != 256000){
                    return false;
                }
            }else{
                return false;
            }
        }
        // Reached only when no check failed, including for types that have no branch above.
        return true;
    }
    /** @fn open
    *   打开解码器，构造解码器，声音播放器，录音器
    * @return  0-成功，其他失败
    */
    public int open() {
        // The mode is checked again because the constructor cannot report failure; an engine built
        // with a bad mode fails only at this point.
        if((mMode != 1) && (mMode != 3) &&
                (mMode != 2) && (mMode != 4) &&
                (mMode != 5)){
        
            return Integer.MIN_VALUE;
        }
        
        // A second open without close returns -2147483644 and leaves the existing parts in place.
        if(isOpened == true){
            return -2147483644;
        }
        
        //init the audio codec
        mAudioCodec = new AudioCodec();
        
        //new the play and record object
        switch(mMode){
            // Player and recorder both take the one codec; modes 4 and 5 fall to default and get
            // only the codec, which is why their methods go straight to mAudioCodec.
            case 1:{
                mAudioPlayer = new AudioPlayer(mAudioCodec);
                break;
            }
            case 2:{
                mAudioRecoder = new AudioRecoder(mAudioCodec);
                break;
            }
            case 3:{
                mAudioPlayer = new AudioPlayer(mAudioCodec);
                mAudioRecoder = new AudioRecoder(mAudioCodec);
                break;
            }
            default:{
                break;
            }
        }
        
        // Set only after the parts exist, so the open checks in other methods also ensure the
        // codec was built.
        isOpened = true;
        return 0;
    }
    
    /** @fn close
    *   释放解码器，停止录音，停止播放，释放解码资源
    * @return  0-成功，其他失败
    */
    public int close(){
        if(isOpened == false){
            return -2147483644;
        }

        int ret = 0;
        // Any mix is stopped before the shared codec is released, in every mode that has a player.
        if(mAudioPlayer != null){
            mAudioPlayer.stopMix();
        }
        //release the codec
        if(mAudioCodec != null){
            // A nonzero release result returns at once with isOpened still true and the codec
            // reference kept, so player and recorder stay open.
            ret = mAudioCodec.release();
            if(ret != 0){
                return ret;
            }
            mAudioCodec = null;
        }
        
        //release the play and record object
        switch(mMode){
            // Each close result is checked before the next step; in mode 3 a failing closePlay
            // returns before closeRecord runs, leaving mAudioRecoder set and isOpened true.
            case 1:{
                ret = mAudioPlayer.closePlay();
                if(ret != 0){
                    return ret;
                }
                mAudioPlayer = null;
                break;
            }
            case 2:{
                ret = mAudioRecoder.closeRecord();
                if(ret != 0){
                    return ret;
                }
                mAudioRecoder = null;
                break;
            }
            case 3:{
                ret = mAudioPlayer.closePlay();
                if(ret != 0){
                    return ret;
                }
                mAudioPlayer = null;
                
                ret = mAudioRecoder.closeRecord();
                if(ret != 0){
                    return ret;
                }
                mAudioRecoder = null;
                break;
            }
            default:{
                break;
            }
        }
        
        // The flags are cleared only after every release step succeeded, so after the next open no
        // param counts as accepted and the player takes the next param again. The stored
        // per-direction fields are not reset.
        isParamCorrect = false;
        isParamSet = false;
        isOpened = false;
        
        return ret;
    }
    
    /** @fn startPlay
    *   开始播放线程，调用前需要检查解码器是否打开，参数是否正确设置，播放的正确模式
    * @return  0-成功，其他失败
    */
    public int startPlay(){
        // Checks run in the order open, param, mode, so an unopened engine in the wrong mode
        // reports -2147483644 rather than the mode code. The player is started with the stored
        // play codec type.
        if(isOpened == false){
            return -2147483644;
        }
        if(isParamCorrect == false){
            return -2147483645;
        }
        if((mMode != 1) && (mMode != 3)){
            return -2147483647;
        }

        return mAudioPlayer.startPlay(mPlayCodecType);
    }
    /** @fn stopPlay
    *   停止播放线程，调用前需要检查解码器是否打开，播放的正确模式
    * @return  0-成功，其他失败
    */
    public int stopPlay(){
        // Unlike startPlay, no accepted param is needed, so stopping is allowed right after open.
        if(isOpened == false){
            return -2147483644;
        }
        if((mMode != 1) && (mMode != 3)){
            return -2147483647;
        }
        return mAudioPlayer.stopPlay();
    }
    
    /** @fn inputData
    *   输入播放的帧数据，调用前需要检查解码器是否打开，播放的正确模式
    * @param buf			[IN] 输入的数据
    * @param length			[IN] 数据长度
    * @return  0-成功，其他失败
    */
    public int inputData(byte[] buf, int length){
        // Passes false as the reference flag; inputDataRef makes the same call with true. The
        // buffer and length go to the player without checks here.
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioPlayer == null){
            return -2147483634;
        }
        if((mMode != 1) && (mMode != 3)){
            return -2147483647;
        }
        return mAudioPlayer.inputData(buf, length, false);
    }
    
    /** @fn inputDataRef
    *   采用地址引用的方式输入播放的数据帧，调用前需要检查解码器是否打开，播放的正确模式
    * @param buf			[IN] 输入的数据
    * @param length			[IN] 数据长度
    * @return  0-成功，其他失败
    */
    public int inputDataRef(byte[] buf, int length){
        // Same gates as inputData in the same open-then-mode order, then the player gets the
        // buffer with the reference flag set to true.
        if(isOpened == false){
            return -2147483644;
        }
        if((mMode != 1) && (mMode != 3)){
            return -2147483647;
        }
        return mAudioPlayer.inputData(buf, length, true);
    }
    /** @fn startRecord
    *   开始录音，调用前需要检查解码器是否打开，参数是否正确设置，录音的正确模式
    * @return  0-成功，其他失败
    */
    public int startRecord(){
        // Same order as startPlay: open, then param, then mode; the recorder is started with the
        // stored record codec type.
        if(isOpened == false){
            return -2147483644;
        }
        if(isParamCorrect == false){
            return -2147483645;
        }
        if((mMode != 2) && (mMode != 3)){
            return -2147483647;
        }

        return mAudioRecoder.startRecord(mRecordCodecType);
    }
    
    /** @fn stopRecord
    *   停止录音，调用前需要检查解码器是否打开，录音的正确模式
    * @return  0-成功，其他失败
    */
    public int stopRecord(){
        // Needs no accepted param, only an open engine in mode 2 or 3.
        if(isOpened == false){
            return -2147483644;
        }
        if((mMode != 2) && (mMode != 3)){
            return -2147483647;
        }
        return mAudioRecoder.stopRecord();
    }    
    
    /** @fn setAudioParam
    *   设置音频参数，方向需与初始化的模式一致
    * @param param			[IN] 音频参数
    * @param nDirection		[IN] 1是采集方向，2是播放方向
    * @return  0-成功，其他失败
    */
    public int setAudioParam(AudioCodecParam param, int nDirection) {
        // Direction and param checks come before the open check, so a bad direction or param gives
        // -2147483645 even before open; direction 1 is capture and 2 is play. Mode 1 allows only
        // play, mode 2 only capture, modes 3, 4 and 5 both.
        if((nDirection != 2) && (nDirection != 1)){
            return -2147483645;//参数错误
        }
        if((nDirection == 2) && (mMode == 2)){
            return -2147483644;//和初始化的模式不一致
        }
        
        if((nDirection == 1) && (mMode == 1)){
            return -2147483644;
        }

        // The same checkParam guards setAudioParamForMixChannel, so both paths accept exactly the
        // same params.
        if(checkParam(param) == false){
            Log.e(TAG,"audio param error");
            return -2147483645;
        }
        if(isOpened == false){
            return -2147483644;
        }
        
        int ret = 0;
        // isParamCorrect is set once the codec has taken the param, and is shared by both
        // directions. A record-direction call alone therefore also lets startPlay pass. A nonzero
        // codec result still leaves the stored fields set.
        //save the param
        switch(nDirection){
            case 1:{	//采集
                mRecordCodecType = param.nCodecType;
                mRecordSampleRate = param.nSampleRate;
                mRecordBitRate = param.nBitRate;
                mRecordChannel = param.nChannel;
                mRecordBitWidth = param.nBitWidth;
                ret = mAudioCodec.setAudioParam(param, nDirection);
                
                if(ret != 0){
                    return ret;
                }
                break;
            }
            case 2:{	//播放
                mPlayCodecType = param.nCodecType;
                mPlaySampleRate = param.nSampleRate;
                mPlayBitRate = param.nBitRate;
                mPlayChannel = param.nChannel;
                mPlayBitWidth = param.nBitWidth;
                // Volume becomes a fraction: nVolume 75 gives 0.75f, and getAudioParam multiplies
                // it back by 100.
                mPlayVolume = param.nVolume * 1.0f / 100;
                ret = mAudioCodec.setAudioParam(param, nDirection);
                
                if(ret != 0){
                    return ret;
                }
                break;
            }
        }
        isParamCorrect = true;
        
        //set the param to play
        if(isParamSet == false){
            if(mAudioPlayer != null){
                mAudioPlayer.setAudioPlayParam(param);
            }
            isParamSet = true;
        }
        
        // The recorder receives every accepted param, play-direction ones included.
        if(mAudioRecoder != null){
            mAudioRecoder.setAudioPlayParam(param);
        }
        
        return 0;
    }

    
    /** @fn getAudioParam
    *   获取音频参数，调用前需要检查解码器是否打开，检查模式
    * @param param			[OUT] 参数指针
    * @param nDirection		[IN] 1是采集方向，2是播放方向
    * @return  0-成功，其他失败
    */
    public int getAudioParam(AudioCodecParam param, int nDirection){
        // Open and null checks come first here, the reverse of setAudioParam, so an unopened
        // engine never reaches the direction checks.
        if(isOpened == false){
            return -2147483644;
        }
        if(param == null){
            return -2147483645;//参数错误
        }
        if((nDirection == 2) && (mMode == 2)){
            return -2147483644;//和初始化的模式不一致
        }
        
        if((nDirection == 1) && (mMode == 1)){
            return -2147483644;
        }

        switch(nDirection){
            case 1:{	//采集
                // -1 means no param was ever accepted for this direction since construction; close
                // does not reset these fields, so after close and open the earlier values are
                // still returned.
                if(mRecordCodecType == -1){
                    return -2147483634;
                }
                // The capture branch leaves param.nVolume as the caller had it.
                param.nCodecType = mRecordCodecType;
                param.nBitRate = mRecordBitRate;
                param.nBitWidth = mRecordBitWidth;
                param.nChannel = mRecordChannel;
                param.nSampleRate = mRecordSampleRate;
                break;
            }
            case 2:{	//播放
                if(mPlayCodecType == -1){
                    return -2147483634;
                }
                param.nCodecType = mPlayCodecType;
                param.nBitRate = mPlayBitRate;
                param.nBitWidth = mPlayBitWidth;
                param.nChannel = mPlayChannel;
                param.nSampleRate = mPlaySampleRate;
                // The cast truncates back to the 0-100 scale: 0.5f gives 50.
                param.nVolume = (int)(mPlayVolume * 100);
                break;
            }
            // Any direction other than 1 or 2 passes the mode checks above and is rejected only
            // here.
            default:
                return -2147483645;//参数错误
        }
        return 0;
    }
    
    /** @fn setAudioCallBack
    *   设置数据回调函数，根据类型的不同设置不同的数据回调
    * @param callBack			[IN] 回调的内容
    * @param enumType		[IN] 回调的类型(1-8)
    * @return  0-成功，其他失败
    */
    public int setAudioCallBack(AudioBaseCallBack callBack, int enumType) {
        // An unopened engine gets -2147483646 here, unlike the -2147483644 most other methods
        // return.
        if(isOpened == false){
            return -2147483646;
        }
        // Play-data callbacks need a player (modes 1 and 3), and record, capture and AMer
        // callbacks need a recorder (modes 2 and 3). Mode 3 has both.
        if((enumType == 1) && (mMode != 1) && (mMode != 3)){
            return -2147483644;
        }
        if((mMode != 2) && (mMode != 3) && (enumType == 2 || enumType == 3 || enumType == 5 || enumType == 6)){
            return -2147483644;
        }
        // mix and resample callbacks are only available in intercom mode
        if((mMode != 3) && (enumType == 7 || enumType == 8)){
            return -2147483644;
        }

        // Each case casts callBack to the interface its type expects, so a callback of another
        // type throws ClassCastException instead of returning a code. Type 4 has no mode limit,
        // and types 4, 7 and 8 do nothing when their target is null.
        switch(enumType)
        {
        case 1:
            {
                mAudioPlayer.setAudioDataCallBack((AudioEngineCallBack.PlayDataCallBack)callBack);
                break;
            }
        case 2:
            {
                mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.RecordDataCallBack)callBack);
                break;
            }
        case 3:
            mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBack)callBack);
            break;
        case 4:
            if(mAudioCodec != null){
                mAudioCodec.setErrorInfoCallBack((AudioEngineCallBack.ErrorInfoCallBack)callBack);
            }
            break;
        case 5:
            // Registering the AMer callback also opens AMer on the codec, so this type has a side
            // effect beyond storing the callback.
            mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.AMerDataCallBack)callBack);
            
            if(mAudioCodec != null){
                mAudioCodec.openAMer();
            }
            break;
        case 6:
            mAudioRecoder.setAudioDataCallBack((AudioEngineCallBack.CaptureDataCallBackEx)callBack);
            break;
        case 7:
            if(mAudioPlayer != null){
                mAudioPlayer.setMixDataCallBack((AudioEngineCallBack.MixDataCallBack)callBack);
            }
            break;
        case 8:
            if(mAudioCodec != null){
                mAudioCodec.setResampleCallBack((AudioEngineCallBack.ResampleDataCallBack)callBack);
            }
            break;
        // An enumType outside 1-8 passes every mode check above and is rejected only here.
        default:
            return -2147483645;
        }
        return 0;
    }
    
    /** @fn setMicroPhone
    *   选择激活语音采集的音频采集设备
    * @param iID		[IN] 麦克风号
    * @return  0-成功，其他失败
    */
    public int setMicroPhone(int iID) {
        // Mode 1 is refused outright; modes 4 and 5 are refused by the null recorder check.
        if(isOpened == false){
            return -2147483644;
        }
        if(mMode == 1){
            return -2147483644;
        }
        
        if(mAudioRecoder == null){
            return -2147483644;
        }
        
        return mAudioRecoder.setMicroPhone(iID);
    }
    
    /** @fn setAECParam
    *   设置回声消除参考索引
    * @param iProxyStrength		[IN] 参数值
    * @return  0-成功，其他失败
    */
    public int setAECParam(int iProxyStrength) {
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        // iProxyStrength is passed to the codec as the AEC reference index, and the codec's code
        // is returned unchanged.
        return mAudioCodec.setAecRefIndex(iProxyStrength);
    }
    
    public int setAecParam(AudioEngineParam  pParam){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        
        return mAudioCodec.setAecParam(pParam);
    }
    
    /**
     * Copies six fields from the codec's result into the caller's object, which must be non-null;
     * once the checks pass, 0 is returned without any status from the codec.
     */
    public int getAecParam(AudioEngineParam  pParam){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        AudioEngineParam retParam = mAudioCodec.getAecParam();
        pParam.D_LFREQ = retParam.D_LFREQ;
        pParam.D_HFREQ = retParam.D_HFREQ;
        pParam.P_LFREQ = retParam.P_LFREQ;
        pParam.P_HFREQ = retParam.P_HFREQ;
        pParam.S_LFREQ = retParam.S_LFREQ;
        pParam.S_HFREQ = retParam.S_HFREQ;
        
        return 0;
    }
    
    /** @fn setAecConfig
    *   设置回声消除 Mode 、PcMethod和Profile 等参数
    * @param iMode       Agg
    * @param iEnable        回声消除总开关 (1 或者 0)
    * @param iPlo       高通滤波 (1 或者 0)
    * @param iPcMethod	    PostGAIN (0 或者 1)
    * @param iProfile       调整算法参数 (0 或者 1)
    * @return  0-成功，其他失败
    */
    public int setAecConfig(int iMode, int iEnable, int iPlo, int iPcMethod, int iProfile) {
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.setAecConfig(iMode,  iEnable,  iPlo,  iPcMethod,  iProfile);
    }
    
    /** @fn getAecConfig
    *   获取回声消除 Mode值
    * @return  回声消除模式
    */
    public int getAecConfig(int  iMode){
        // The argument is forwarded and the codec's result returned as-is.
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        
        return mAudioCodec.getAecConfig(iMode);
    }
    
    /** @fn setWriteFile
    *   用于调试，记录文件
    * @param bEnable		[IN] true为打开，false为关闭记录
    * @return
    */
    public int setWriteFile(boolean bEnable) {
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        // Recorder and player are switched first when they exist; only the codec's result is
        // returned.
        if(mAudioRecoder != null){
            mAudioRecoder.setWriteFile(bEnable);
        }
        if(mAudioPlayer != null){
            mAudioPlayer.setWriteFile(bEnable);
        }
        return mAudioCodec.setWriteFile(bEnable);
    }
    /** @fn setWriteFileEx
    *   用于调试，记录到指定文件
    * @param bEnable		[IN] true为打开，false为关闭记录
    * @param fileName		[IN] 文件名
    * @return
    */
    public int setWriteFileEx(boolean bEnable, String fileName){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }

        // The null name is caught before any part is touched, so no part is left half switched.
        if(fileName == null){
            return -2147483645;
        }
        if(mAudioRecoder != null){
            mAudioRecoder.setWriteFileEx(bEnable,fileName);
        }
        if(mAudioPlayer != null){
            mAudioPlayer.setWriteFileEx(bEnable,fileName);
        }
        return mAudioCodec.setWriteFileEx(bEnable,fileName);
    }

    /** @fn setIntercomType
    *   设置对讲类型说话时为1 ， 监听留言为0
    * @param   type     0 -- 监听留言   1--  话筒对讲 
    * @return  0-成功，其他失败
    */
    public int setIntercomType(int type) {
        // type is checked before the open state; a player is required, so modes 2, 4 and 5 are
        // refused. The player is set before the codec.
        if ((type != 1) && (type != 0)) {
            return -2147483645;//参数错误
        }
        
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        
        if (null == mAudioPlayer) {
            return -2147483644;
        }
        
        mAudioPlayer.setIntercomType(type);
        mAudioCodec.setIntercomType(type);
        return 0;
    }
    // 获取对讲类型说话时为1 ， 监听留言为0
    public int getIntercomType(){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        
        return mAudioCodec.getIntercomType();
    }
    
    public int setSpeakerType(AudioManager audioManager ,int type ){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioPlayer == null){
            return -2147483644;
        }
        
        // The player switch runs first, and the AudioManager changes only if it returned 0; a type
        // other than 0 or 1 still reaches the player and is rejected only by the default case.
        int ret = mAudioPlayer.changeSpeaker(type);
        if (ret != 0 ) {
            return ret;
        }
        
        switch(type){
            // 0 turns the speakerphone off under MODE_IN_CALL; 1 turns it on under MODE_NORMAL.
            // audioManager must be non-null for these two types.
            case 0:{
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                break;
            }
            case 1:{
                audioManager.setSpeakerphoneOn(true);
                audioManager.setMode(AudioManager.MODE_NORMAL);
                break;
            }
            default:
                return -2147483645;
        }
        return 0;
    }
    public int setRTPIntercom(boolean benable){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        if(mAudioPlayer != null){
            // The RTP flag goes to whichever of player and recorder exist; the codec's result is
            // what gets returned.
            mAudioPlayer.setRTPType(benable);
        }
        if(mAudioRecoder != null){
            mAudioRecoder.setRTPType(benable);
        }
        return mAudioCodec.setRTPIntercom(benable);
    }
    
    /** @fn setAECType
    *   设置AEC回声类型ChatAEC或者HM_AEC
    * @param type		[IN] 0-ChatAEC，1-HM_AEC
    * @return  0-成功，其他失败
    */
    public int setAECType(int type) {
        // type is checked before the open state. With neither player nor recorder (modes 4 and 5)
        // nothing is set and 0 is returned; otherwise the player goes first and a nonzero result
        // stops before the recorder.
        if ((type != 0) && (type != 1)) {
            return -2147483645;//参数错误
        }
        
        if(isOpened == false){
            return -2147483644;
        }
        
        int ret;
        
        if (mAudioPlayer != null) {
            ret = mAudioPlayer.setAECType(type);
            if(ret != 0){
                return ret;
            }
        }
        
        if (mAudioRecoder != null) {
            ret = mAudioRecoder.setAECType(type);
            if(ret != 0){
                return ret;
            }
        }

        return 0;
    }
    /** @fn getAECSessionID
    *   获取AEC会话ID
    * @return  会话ID，未打开时返回错误码
    */
    public int getAECSessionID(){
        if(isOpened == false){
            return -2147483644;
        }

        // getSessionID is static, yet a recorder instance is still required, so only modes 2 and 3
        // get an ID.
        if(mAudioRecoder != null){
            return AudioRecoder.getSessionID();
        }else{
            return -2147483644;
        }
        
    }
    /** @fn getAECType
    *   获取AEC回声类型ChatAEC或者HM_AEC
    * @return      返回类型，失败返回错误码
    */
    public int getAECType(){
        if(isOpened == false){
            return -2147483644;
        }
        
        int retType;
        
        
        if (mAudioRecoder != null) {
            retType = mAudioRecoder.getAECType();
            // Any negative type from the recorder is reported as -2147483634 rather than passed
            // through.
            if(retType < 0){
                return -2147483634;
            }else{
                return retType;
            }
        }else{
            return -2147483644;
        }
    }

    /** @fn openAlc
    *   打开Alc
    * @param bEnable		开关
    * @param threshold			参数值
    * @return  0-成功，其他失败
    */
    public int openAlc(boolean bEnable, int threshold) {
        //check m_pAudioCodec
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        
        // Like the EQ, AEC DSP, AGC, ANR and denoise calls further down, this only checks the open
        // state and codec, then returns the codec's result.
        return mAudioCodec.openAlc(bEnable, threshold);
    }
    
    /** @fn setAlcParam
    *   设置Alc参数
    * @param gain			参数值
    * @return  0-成功，其他失败
    */
    public int setAlcParam(int gain) {
        //check m_pAudioCodec
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        
        return mAudioCodec.setAlcParam(gain);
    }
    /** @fn getAlcParam
    *   获取Alc参数
    * @return  返回类型
    */
    public int getAlcParam() {
        //check m_pAudioCodec
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.getAlcParam();
    }
    /** @fn openEq
    *   open Eq
    * @param bEnable		true--open，false--close
    * @param pFileName			file path
    * @return  0-成功，其他失败
    */
    public int openEq(boolean bEnable, String pFileName){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.openEq(bEnable, pFileName);
    }
    
    /** @fn localAEC
    *   open Aec DSP
    * @param bEnable		true--open，false--close
    * @param pProFilePath			profile path
    * @param pLogFilePath			Log path
    * @return  0-成功，其他失败
    */
    public int localAEC(boolean bEnable, String pProFilePath, String pLogFilePath){
        if(isOpened == false){
            return -2147483644;
        }
        
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.localAEC( bEnable,  pProFilePath,  pLogFilePath);
    }
    
    /** @fn openFile
    *   打开文件播放
    * @param pFileName			[IN] 文件名
    * @return
    */
    public int openFile(String pFileName){
        // File playback is mode 4 only; the mode is checked before the open state, so a wrong-mode
        // engine gets -2147483647 even before open.
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.openFile(pFileName);
    }
    
    /** @fn closeFile
    *   关闭文件播放
    * @return
    */
    public int closeFile(){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.closeFile();
    }
    
    /** @fn playSound
    *   开始播放
    * @return
    */
    public int playSound(){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.playSound();
    }
    
    /** @fn stopSound
    *   停止播放
    * @return
    */
    public int stopSound(){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.stopSound();
    }
    
    /** @fn pauseSound
    *   暂停播放、恢复播放
    * @param state		[IN] 0-暂停播放,1-恢复播放
    * @return
    */
    public int pauseSound(int state){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.pauseSound(state);
    }
    
    /** @fn setPlayedTime
    *   快进
    * @param nSecond		[IN] 设置到达的秒数
    * @return
    */
    public int setPlayedTime(int nSecond){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.setPlayedTime(nSecond);
    }
    
    /** @fn getPlayedTime
    *   返回当前已播放时间
    * @return
    */
    public int getPlayedTime(){
        if(mMode != 4){
            // Failure here is -1 instead of an error code, so wrong mode and unopened engine look
            // the same to the caller.
            return -1;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -1;
        }
        return mAudioCodec.getPlayedTime();
    }
    
    /** @fn getFileTime
    *   返回文件总时间，此接口在调用openFile接口后调用
    * @return
    */
    public long getFileTime(){
        // Also -1 on failure; the openFile order named above is not checked here, so what comes
        // back before a file is open depends on the codec.
        if(mMode != 4){
            return -1;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -1;
        }
        
        return mAudioCodec.getFileTime();
    }
    
    /** @fn setFileRefCB
    *   设置文件播放回调函数
    * @param callback 		[IN] 文件播放回调函数
    * @return
    */
    public int setFileRefCB(AudioEngineCallBack.AudFileRefCB callback){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        // The callback goes to the codec unchecked; null is passed on as given.
        return mAudioCodec.setFileRefCB(callback);
    }
    
    /** @fn setFilePlayEndCB
    *   设置某个文件播放回调结束
    * @param callback	[IN] 文件播放的回调函数
    * @return
    */
    public int setFilePlayEndCB(AudioEngineCallBack.AudFilePlayEndCB callback){
        if(mMode != 4){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.setFilePlayEndCB(callback);
    }
    
    /** @fn setLoudnessEnhancer
    *   响度增强功能
    * @param benable			[IN] false-关闭，true-打开
    * @return  0-成功，其他失败
    */
    public int setLoudnessEnhancer(boolean benable){
        if(isOpened == false){
            return -2147483644;
        }
        // Mode 3 only, although mode 1 also has a player.
        if(mMode != 3){
            return -2147483647;
        }
        return mAudioPlayer.setLoudnessEnhancer(benable);
    }
    
    /** @fn setVisualizer
    *   频谱数据回调
    * @param enable			[IN] false-关闭，true-打开
    * @param eType			[IN] 频谱类型
    * @param callback			[IN] 频谱回调函数
    * @return  0-成功，其他失败
    */
    public int setVisualizer(boolean enable, AudioEngineParam.VISUALIZER_CALLBACK_TYPE eType, AudioEngineCallBack.VisualizerDataCallBack callback){
        if(isOpened == false){
            return -2147483644;
        }
        if(mMode != 3){
            return -2147483647;
        }

        // Mode 3 only; enable, type and callback are passed to the player unchecked.
        return mAudioPlayer.setVisualizer(enable, eType, callback);
    }
    
    /** @fn openPitchShifer
    *   变声功能
    * @param benable			[IN] false-关闭，true-打开
    * @param iValue				[IN] 变声的值
    * @return  0-成功，其他失败
    */
    public int openPitchShifer(boolean benable, int iValue){
        if(isOpened == false){
            return -2147483644;
        }
        // Modes 2 and 5 are refused; modes 1, 3 and 4 pass, and mMode goes to the codec along with
        // the value.
        if((mMode == 2) || (mMode == 5)){
            return -2147483647;
        }
        return mAudioCodec.openPitchShifer(benable, iValue,  mMode);
    }
    
    /** @fn setMaxMixChannelNum
    *   设置最大混音通道
    * @param numChannel			[IN] 设置混音通道数 
    * @return  0-成功，其他失败
    */
    public int setMaxMixChannelNum(int numChannel){
        if(mMode != 3){
            return -2147483647;
        }
        if(isOpened == false || mAudioPlayer == null || mAudioCodec == null){
            return -2147483644;
        }

        // Player first, then codec; if the codec refuses, the player keeps the new count.
        int ret = mAudioPlayer.setMaxMixChannelNum(numChannel);
        if(ret != 0){
            return ret;
        }
        
        ret = mAudioCodec.setMaxMixChannelNum(numChannel);
        if(ret != 0){
            return ret;
        }
        return 0;
    }
    
    /** @fn setAudioParamForMixChannel
    *   设置混音的音频参数
    * @param param				[IN] 音频参数 
    * @param iChannelID			[IN] 当前设置参数的通道
    * @return  0-成功，其他失败
    */
    public int setAudioParamForMixChannel(AudioCodecParam param, int iChannelID){
        if(mMode != 3){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioPlayer == null || mAudioCodec == null){
            return -2147483644;
        }
        
        if(checkParam(param) == false){
            Log.e(TAG,"audio param error");
            return -2147483645;
        }
        
        // The player's mix sample rate is set before the codec; a codec failure leaves the
        // player's setting in place.
        int ret = mAudioPlayer.setMixSampleRate(param, iChannelID);
        if(ret != 0){
            return ret;
        }
        ret = mAudioCodec.setAudioParamForMixChannel(param, iChannelID);
        if(ret != 0){
            return ret;
        }
        // Raising isParamCorrect here lets startPlay and startRecord pass without any
        // setAudioParam call.
        isParamCorrect = true;
        return 0;
    }
    
    /** @fn inputMixChannelData
    *   输入混音数据
    * @param ichannelID			[IN] 混音通道 
    * @param buf_data			[IN] 输入数据	
    * @param len_data			[IN] 长度
    * @param bRef				[IN] 是否使用引用
    * @return  0-成功，其他失败
    */
    public int inputMixChannelData(int ichannelID, byte[] buf_data, int len_data, boolean bRef){
        if(mMode != 3){
            return -2147483647;
        }
        
        if(isOpened == false || mAudioPlayer == null){
            return -2147483644;
        }
        // The channel ID and buffer go to the player unchecked; bRef picks the same reference path
        // that inputDataRef uses.
        return mAudioPlayer.inputMixChannelData(ichannelID, buf_data, len_data, bRef);
    }
    
    /** @fn startMix
    *   开始混音
    * @return  0-成功，其他失败
    */
    public int startMix(){
        if(mMode != 3){
            return -2147483647;
        }
        if(isOpened == false || mAudioPlayer == null){
            return -2147483644;
        }
        // close() also calls stopMix on the player, so a running mix is stopped when the engine
        // closes.
        return mAudioPlayer.startMix();
    }
    
    /** @fn stopMix
    *   停止混音
    * @return  0-成功，其他失败
    */
    public int stopMix(){
        if(mMode != 3){
            return -2147483647;
        }
        if(isOpened == false || mAudioPlayer == null){
            return -2147483644;
        }
        return mAudioPlayer.stopMix();
    }

    /**
     * The two openAGC overloads go to different codec calls; this one takes no type or switch.
     */
    public int openAGC(){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.openAGC();
    }
    public int openEQ(int i_type, boolean b_open, String pEqProFilePath){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.openEQ(i_type, b_open, pEqProFilePath);
    }
    public int openAGC(int i_type, boolean b_open){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.openAGC(i_type, b_open);
    }
    public int setAgcParam(int iAgcMode, int iAgcTarget, int iAgcCompressionGain){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.setAgcParam(iAgcMode, iAgcTarget, iAgcCompressionGain);
    }
    public int openAnr(int i_type, boolean b_open){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        return mAudioCodec.openAnr(i_type, b_open);
    }
    public int getVersion(){
        // Constant, returned whatever the open state or mode.
        return 50398755;
    }
    public int setVolume(int nVolume){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        // Goes to the codec only; mPlayVolume and the nVolume reported by getAudioParam are left
        // as they were.
        return mAudioCodec.setVolume( nVolume);
    }

    public int setFastDenoiseMode(boolean bFastDenoiseMode){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        // Forwarded to the codec as-is once the engine is open.
        return mAudioCodec.setFastDenoiseMode( bFastDenoiseMode);
    }

    public int openAecHF(){
        if(isOpened == false){
            return -2147483644;
        }
        if(mAudioCodec == null){
            return -2147483644;
        }
        // Like the other AEC calls, only the open state and codec are checked; mode is not.
        return mAudioCodec.openAecHF();
    }
  
}
